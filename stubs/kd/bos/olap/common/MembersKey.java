// Stand-in for the OLAP client API: the members of one cell, one per dimension of a cell set, in its order.
package kd.bos.olap.common;

import java.util.Arrays;

public class MembersKey {
    private final String[] keys;

    public MembersKey(String[] keys) {
        this.keys = keys.clone();
    }

    public int getCount() {
        return keys.length;
    }

    public String getKey(int index) {
        return keys[index];
    }

    public Object get(int index) {
        return keys[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}

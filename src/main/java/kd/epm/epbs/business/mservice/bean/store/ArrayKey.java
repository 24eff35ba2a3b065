/*
 * Wraps a String array as a hash-map key that compares by content. The hash is computed once in
 * the constructor, so the wrapped array must not change afterwards or the stored hash stops
 * matching equals. Null elements are allowed and hash as 0.
 */
package kd.epm.epbs.business.mservice.bean.store;

import java.util.Arrays;
import java.util.List;

public final class ArrayKey {

    private final String[] data;
    private final int hash;

    public ArrayKey(String[] data) {
        this.data = data;
        this.hash = hashCodeFast(this.data);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayKey && Arrays.equals(data, ((ArrayKey) o).data);
    }

    private int hashCodeFast(String[] values) {
        int h = 0;
        int len = values.length;

        // Mixes four elements per pass with separate multipliers. For length 6, one pass covers
        // indexes 0 to 3 and the loop below handles 4 and 5.
        for (int i = 0; i < len - 3; i += 4) {
            int h0 = values[i] == null ? 0 : values[i].hashCode();
            int h1 = values[i + 1] == null ? 0 : values[i + 1].hashCode();
            int h2 = values[i + 2] == null ? 0 : values[i + 2].hashCode();
            int h3 = values[i + 3] == null ? 0 : values[i + 3].hashCode();
            // 混合哈希减少碰撞
            h = h * -862048943 + h0 * 2130995739 + h1 * 1821159479 + h2 * 1530552829 + h3 * 1333558375;
        }

        // 处理剩余元素
        for (int i = len & ~3; i < len; i++) {
            // len & ~3 rounds len down to a multiple of 4, so this starts just after the last full
            // group; for len 6 it starts at 4.
            h = h * 31 + (values[i] == null ? 0 : values[i].hashCode());
        }

        // Folds the high 16 bits into the low bits, which spreads keys better across small tables
        // that index by low bits.
        return h ^ (h >>> 16); // 扰动函数
    }

    /**
     * Copies the list into a new array, so later changes to the list do not affect the key.
     */
    public static ArrayKey from(List<String> list) {
        String[] arr = new String[list.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = list.get(i);
        }
        return new ArrayKey(arr);
    }

    public String[] getData() {
        return data;
    }
}

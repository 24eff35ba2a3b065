// Stand-in for the platform's database id service.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
    public static String genStringId() {
        return ID.genStringId();
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genLongIds(String table, int count) {
        // The table argument is ignored here.
        return ID.genLongIds(count);
    }
}

package kd.epm.epbs.common.util;

import kd.bos.id.ID;

public class GlobalIdUtil {

    /**
     * A new id, unique across the system.
     */
    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /**
     * A new id as text, unique across the system.
     */
    public static String genStringId() {
        return ID.genStringId();
    }

    /**
     * count new ids, unique across the system.
     */
    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }
}

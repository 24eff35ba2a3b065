package kd.epm.epbs.common.util;

import kd.bos.id.ID;

public class GlobalIdUtil {

    /**
     * A new id, unique across the system.
     */
    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}

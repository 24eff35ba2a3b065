package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

public class CloneHelper {

    /**
     * A cloner that copies the entries too and gives the copies new ids.
     */
    public static CloneUtils getCloneUtils() {
        return new CloneUtils(true, true);
    }

    /**
     * A copy of the object with its entries; the copy and its rows have no ids yet.
     */
    public static DynamicObject clone(DynamicObject dy) {
        return (DynamicObject) getCloneUtils().clone(dy);
    }
}

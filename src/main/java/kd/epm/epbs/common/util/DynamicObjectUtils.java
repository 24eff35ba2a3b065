package kd.epm.epbs.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 委托平台的 DynamicObjectUtils 复制属性
 */
public class DynamicObjectUtils {

    /**
     * A null ignore set is passed on to the platform copy.
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj) {
        copy(fromObj, toObj, (Set)null);
    }

    /**
     * Delegates unchanged to the platform utility.
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys) {
        kd.bos.org.utils.DynamicObjectUtils.copy(fromObj, toObj, ignoreKeys);
    }

    /**
     * A new, empty object of the entity.
     */
    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }
}

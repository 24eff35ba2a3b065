package kd.epm.epbs.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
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

    /**
     * A new, empty object of the entity type.
     */
    public static DynamicObject newDynamicObject(MainEntityType entityType) {
        return new DynamicObject(entityType);
    }

    /**
     * Drops the cached rows of the entity, so the next load reads the database.
     */
    public static void clearEntityCache(String entityName) {
        kd.bos.servicehelper.operation.SaveServiceHelper.clearDataEntityCache(entityName);
    }

    public static void save(DynamicObject[] objects) {
        if (objects != null && objects.length > 0) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(objects);
        }
    }

    public static void save(java.util.List<DynamicObject> objects) {
        if (objects != null) {
            save(objects.toArray(new DynamicObject[0]));
        }
    }
}

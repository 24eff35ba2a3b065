// Stand-in for the platform's save service: inserts or updates data objects and their entries in H2.
package kd.bos.servicehelper.operation;

import host.db.Orm;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return Orm.save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        System.arraycopy(dataEntities, 0, objects, 0, objects.length);
        return Orm.save(objects);
    }

    public static Object[] save(DynamicObject[] dataEntities, boolean clearCache) {
        return Orm.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Orm.save(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
    }

    /** Nothing is cached between reads here, so there is nothing to clear. */
    public static void clearDataEntityCache(String entityName) {
    }
}

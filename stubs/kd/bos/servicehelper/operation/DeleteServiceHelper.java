// Stand-in for the platform's delete service: removes data objects and their entries from H2.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import host.db.Metadata;
import host.db.Orm;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(Metadata.get(entityName), Orm.queryIds(entityName, filters, null, -1));
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        Orm.delete((DynamicObjectType) type, Arrays.asList(pks));
    }
}

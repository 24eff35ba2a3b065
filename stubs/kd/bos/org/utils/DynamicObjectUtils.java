// Stand-in for the platform's data object copier: copies the values of the properties both objects
// have, except the primary key and the ignored names; entry rows are copied row by row.
package kd.bos.org.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObjectUtils {
    public static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys) {
        for (IDataEntityProperty p : toObj.getDynamicObjectType().getProperties()) {
            String name = ((DynamicProperty) p).getName();
            // a reference's id goes with the reference: ignoring "creator" keeps "creator_id" too
            if (p == toObj.getDynamicObjectType().getPrimaryKey() || (ignoreKeys != null && (ignoreKeys.contains(name)
                    || name.endsWith("_id") && ignoreKeys.contains(name.substring(0, name.length() - 3))))
                    || p instanceof BasedataProp || !fromObj.containsProperty(name)) {
                continue;
            }
            Object value = fromObj.get(name);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) toObj.get(p);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, rows.addNew(), ignoreKeys);
                }
            } else if (value instanceof LocaleString) {
                toObj.set(p, LocaleString.fromMap((LocaleString) value));
            } else {
                toObj.set(p, value);
            }
        }
    }
}

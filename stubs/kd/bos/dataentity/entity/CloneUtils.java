// Stand-in for the platform's data object cloner: a deep copy of a data object with its entries.
// onlyDbProperty copies only stored properties (a base-data reference through its id, loaded again
// when read); clearPrimaryKeyValue leaves the keys of the copy and its rows at 0, so saving inserts.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        return clone(((DynamicObject) dataEntity).getDynamicObjectType(), dataEntity);
    }

    public Object clone(IDataEntityType type, Object dataEntity) {
        return copy((DynamicObjectType) type, (DynamicObject) dataEntity);
    }

    private DynamicObject copy(DynamicObjectType type, DynamicObject source) {
        DynamicObject target = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (onlyDbProperty && ((DynamicProperty) p).isDbIgnore()) {
                continue;
            }
            if (clearPrimaryKeyValue && p == type.getPrimaryKey()) {
                continue;
            }
            Object value = source.get(p);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) target.get(p);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row.getDynamicObjectType(), row));
                }
            } else if (value instanceof LocaleString) {
                target.set(p, LocaleString.fromMap((LocaleString) value));
            } else {
                target.set(p, value);
            }
        }
        return target;
    }
}

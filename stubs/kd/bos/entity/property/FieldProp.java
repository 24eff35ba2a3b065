// Stand-in for the platform's field property: a simple property stored in one column.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType, null);
    }
}

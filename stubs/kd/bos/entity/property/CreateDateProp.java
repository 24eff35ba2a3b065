// Stand-in for the platform's creation time property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICreateTimeProperty;

public class CreateDateProp extends DateTimeProp implements ICreateTimeProperty {
    private static final long serialVersionUID = 1L;

    public CreateDateProp(String name) {
        super(name);
    }
}

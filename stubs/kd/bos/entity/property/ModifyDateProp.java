// Stand-in for the platform's modification time property.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;

    public ModifyDateProp(String name) {
        super(name);
    }
}

// Stand-in for the platform's DateTimeProp field property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp(String name) {
        super(name, java.util.Date.class);
    }
}

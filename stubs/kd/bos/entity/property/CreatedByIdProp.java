// Stand-in for the platform's creator id property: the user's id.
package kd.bos.entity.property;

public class CreatedByIdProp extends LongProp {
    private static final long serialVersionUID = 1L;

    public CreatedByIdProp(String name) {
        super(name);
    }
}

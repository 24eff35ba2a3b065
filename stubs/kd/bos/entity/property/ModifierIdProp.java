// Stand-in for the platform's modifier id property: the user's id.
package kd.bos.entity.property;

public class ModifierIdProp extends LongProp {
    private static final long serialVersionUID = 1L;

    public ModifierIdProp(String name) {
        super(name);
    }
}

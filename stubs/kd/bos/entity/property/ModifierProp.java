// Stand-in for the platform's modifier property: a reference to the user.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public ModifierProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}

// Stand-in for the platform's creator property: a reference to the user.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public CreaterProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}

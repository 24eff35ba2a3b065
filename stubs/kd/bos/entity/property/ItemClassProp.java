// Stand-in for the platform's item-class property: a reference whose entity is named by the value
// of another property (the type property).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
    private final String typePropName;

    public ItemClassProp(String name, String baseEntityId, String typePropName) {
        super(name, baseEntityId);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}

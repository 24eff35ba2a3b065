// Stand-in for the platform's TextProp field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TextProp(String name) {
        super(name, String.class);
    }
}

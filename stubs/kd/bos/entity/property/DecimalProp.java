// Stand-in for the platform's DecimalProp field property.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }
}

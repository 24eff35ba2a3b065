// Stand-in for the platform's bill status property: a combo of the bill's states.
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
    private static final long serialVersionUID = 1L;

    public BillStatusProp(String name) {
        super(name);
    }
}

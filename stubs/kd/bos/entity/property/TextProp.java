// Stand-in for the platform's TextProp field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TextProp(String name) {
        super(name, String.class);
    }

    private int maxLenth;

    /** The maximum length of the text; 0 for no limit. */
    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}

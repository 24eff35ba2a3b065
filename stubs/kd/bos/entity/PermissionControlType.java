// Stand-in for the platform's permission control settings of a form: the dimension type it is
// isolated by and whether its functions are permission-controlled.
package kd.bos.entity;

public class PermissionControlType {
    private final String dimension;
    private final boolean controlFunction;

    public PermissionControlType(String dimension, boolean controlFunction) {
        this.dimension = dimension;
        this.controlFunction = controlFunction;
    }

    public String getDimension() {
        return dimension;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }
}

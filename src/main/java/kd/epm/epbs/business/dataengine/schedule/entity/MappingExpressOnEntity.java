/*
 * One on-condition entry of a mapping expression, pairing a left-side name string with a
 * right-side FuncParamEntity. The no-argument constructor leaves both fields null so they can be
 * filled through the setters.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

public class MappingExpressOnEntity implements IEntity {

    private String left;

    private FuncParamEntity right;

    public MappingExpressOnEntity(String left, FuncParamEntity right) {
        this.left = left;
        this.right = right;
    }

    public MappingExpressOnEntity() {
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public FuncParamEntity getRight() {
        return right;
    }

    public void setRight(FuncParamEntity right) {
        this.right = right;
    }
}

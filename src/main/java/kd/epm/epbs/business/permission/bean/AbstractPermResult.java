/*
 * Pairs a permission payload with a flag that marks full permission; subclasses publish the
 * payload, because the accessors here are protected.
 */
package kd.epm.epbs.business.permission.bean;

public class AbstractPermResult<T> {
    protected boolean hasAllPerm;
    private T data;

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public AbstractPermResult(boolean hasAllPerm, T data) {
        this.hasAllPerm = hasAllPerm;
        this.data = data;
    }

    /**
     * Leaves hasAllPerm at its default of false.
     */
    public AbstractPermResult(T data) {
        this.data = data;
    }

    protected T getData() {
        return data;
    }

    protected AbstractPermResult setData(T data) {
        this.data = data;
        return this;
    }

    /**
     * Raw-typed, so a payload of any type is accepted without a compile-time check.
     */
    public static void setData(AbstractPermResult result, Object data) {
        result.setData(data);
    }

}

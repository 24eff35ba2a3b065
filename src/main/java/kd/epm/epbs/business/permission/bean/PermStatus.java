/*
 * Links one or more dimension names to matching values and a DataPermValEnum; dims and values are
 * parallel arrays, so index i of one pairs with index i of the other.
 */
package kd.epm.epbs.business.permission.bean;

import java.util.function.BiConsumer;

import kd.epm.epbs.common.enums.DataPermValEnum;

public class PermStatus<T> {
    private DataPermValEnum permVal;
    private String[] dims;
    private T[] values;

    /**
     * values stays null here, so setValues must be called before iterator.
     */
    public PermStatus(String dim, DataPermValEnum permValEnum) {
        this.dims = new String[]{dim};
        this.permVal = permValEnum;
    }

    public PermStatus(String dim, T v, DataPermValEnum permValEnum) {
        this.dims = new String[]{dim};
        this.permVal = permValEnum;
        // The runtime type of this array is Object[], so assigning getValues to a concrete array
        // type such as String[] fails at runtime.
        this.values = (T[]) new Object[]{v};
    }

    public DataPermValEnum getPermVal() {
        return permVal;
    }

    public void setPermVal(DataPermValEnum permVal) {
        this.permVal = permVal;
    }

    public String[] getDims() {
        return dims;
    }

    public void setDims(String[] dims) {
        this.dims = dims;
    }

    public T[] getValues() {
        return values;
    }

    public void setValues(T[] values) {
        this.values = values;
    }

    /**
     * True only after setDims supplies more than one name, because both constructors create a
     * single name.
     */
    public boolean isGroup() {
        return this.dims.length > 1;
    }

    /**
     * Calls the consumer once per dimension in order; values must be at least as long as dims.
     */
    public void iterator(BiConsumer<String, T> consumer) {
        for (int i = 0; i < this.dims.length; i++) {
            consumer.accept(dims[i], values[i]);
        }
    }

}

// Stand-in for the platform's filter function: keeps the rows it tests true.
package kd.bos.algox;

public abstract class FilterFunction extends Function {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX row);
}

// Stand-in for the platform's map function: one row in, one row out.
package kd.bos.algox;

public abstract class MapFunction extends Function {
    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);
}

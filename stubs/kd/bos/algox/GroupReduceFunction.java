// Stand-in for the platform's group reduce function: the rows of one group in, rows collected.
package kd.bos.algox;

public abstract class GroupReduceFunction extends Function {
    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);
}

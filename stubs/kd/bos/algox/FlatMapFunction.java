// Stand-in for the platform's flatMap function: one row in, any number collected.
package kd.bos.algox;

public abstract class FlatMapFunction extends Function {
    private static final long serialVersionUID = 1L;

    public abstract void flatMap(RowX row, Collector collector);
}

// Stand-in for the platform's row collector of flatMap and reduceGroup functions.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}

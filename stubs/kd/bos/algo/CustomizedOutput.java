// Stand-in for the platform's customized output: the job calls open, write per row (values in
// getRowMeta's field order) and close.
package kd.bos.algo;

public interface CustomizedOutput extends Output {
    void open();

    void write(Object[] row);

    void close();

    default boolean isSingleParallel() {
        return false;
    }
}

// Stand-in for the platform's array row: the values of one row, kept in an array.
package kd.bos.algo.dataset;

import java.util.Arrays;

import kd.bos.algo.RowMeta;

public class PersistedArrayRow extends AbstractRow {
    private static final long serialVersionUID = 1L;
    private final RowMeta rowMeta;
    private final Object[] values;

    public PersistedArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}

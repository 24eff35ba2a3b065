// Stand-in for the platform's row factory.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactory {
    /** A row over the given values; with copy the array is copied first. */
    public static Row createRow(RowMeta rowMeta, Object[] values, boolean copy) {
        return new PersistedArrayRow(rowMeta, copy ? values.clone() : values);
    }
}

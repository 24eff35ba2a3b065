// Stand-in for the platform's base row: values by position under row metadata.
package kd.bos.algo.dataset;

import java.io.Serializable;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public abstract RowMeta getRowMeta();

    @Override
    public abstract Object get(int index);

    public abstract Object[] values();

    @Override
    public int size() {
        return values().length;
    }
}

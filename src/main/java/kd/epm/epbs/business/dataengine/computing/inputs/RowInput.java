/*
 * Adapts a list of existing rows into a data engine input. It copies values into this input's
 * field layout by looking up each target field's alias among the source row's own fields. Each
 * iterator walks the stored list from the start.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.epm.epbs.business.dataengine.DataEngineException;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;

public class RowInput implements CustomizedInput {
    private final RowMeta rowMeta;
    private final List<Row> rows;

    /**
     * Throws DataEngineException INPUT_1001 for null rows and INPUT_1002 for a null rowMeta; the
     * list is kept as given, not copied.
     */
    public RowInput(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        if (null == rows) {
            throw new DataEngineException(DataEngineErrorCode.INPUT_1001, "Empty rows error.");
        }
        if (null == rowMeta) {
            throw new DataEngineException(DataEngineErrorCode.INPUT_1002, "Empty RowMeta error.");
        }
    }

    @Override
    public Iterator<Object[]> createIterator() {
        Iterator<Row> iterator = rows.iterator();
        return new Iterator<Object[]>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Object[] next() {
                // Every element must be an AbstractRow; target fields whose alias has no match in
                // the source row stay null.
                AbstractRow row = (AbstractRow) iterator.next();
                RowMeta meta = row.getRowMeta();
                int size = rowMeta.getFieldCount();
                Object[] values = new Object[size];
                for (int i=0;i<size;i++) {
                    int idx = meta.getFieldIndex(rowMeta.getFieldAlias(i), false);
                    // Any match within the source row's field count is copied, whatever the
                    // target field count.
                    if (idx >=0 && idx<meta.getFieldCount()) {
                        Object value = row.get(idx);
                        values[i] = value;
                    }
                }
                return values;
            }
        };
    }

    @Override
    public void close() {
        // Clears the caller's own list, so iterators created afterwards yield nothing.
        rows.clear();
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }
}

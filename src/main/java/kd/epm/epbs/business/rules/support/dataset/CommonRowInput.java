/*
 * Wraps a caller-supplied list of Object[] rows and its RowMeta as an algo custom input. Every
 * iteration reuses that list.
 */
package kd.epm.epbs.business.rules.support.dataset;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;

/**
 * @description 手工传入列序列、mdrows 的行转列数据源
 */
public class CommonRowInput implements CustomizedInput{

    private static final long serialVersionUID = -6650476646878638439L;

    private List<Object[]> rows;
    private final RowMeta rowMeta;

    public CommonRowInput(List<Object[]> rows, RowMeta rowMeta) {
        this.rows = rows;
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        // The caller must lay out each array in RowMeta field order, because nothing here checks
        // or reorders values.
        return rows.iterator();
    }

    @Override
    public void close() {
        // After this, createIterator throws NullPointerException.
        this.rows = null;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

}

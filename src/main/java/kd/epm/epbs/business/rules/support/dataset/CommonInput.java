/*
 * Exposes a prepared list of Object[] rows and a fixed RowMeta as an algo custom input. Each
 * createIterator call walks the same list. Once close drops the list, createIterator throws
 * NullPointerException.
 */
package kd.epm.epbs.business.rules.support.dataset;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;

/**
 * @rule 规则 最简单的行转列数据源
 */
@SuppressWarnings("all")
public class CommonInput implements CustomizedInput{

    private static final long serialVersionUID = -790217267857977571L;

    private List<Object[]> rows;
    private final RowMeta rowMeta;

    public CommonInput(List<Object[]> rows, RowMeta rowMeta) {
        this.rows = rows;
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        // The arrays are handed out as they are, so their order and length must already match the
        // RowMeta fields.
        return rows.iterator();
    }

    @Override
    public void close() {
        this.rows = null;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

}

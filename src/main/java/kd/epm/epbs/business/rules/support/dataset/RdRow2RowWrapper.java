/*
 * Copies an RdRow into a value array ordered by a RowMeta, giving algo code an editable Row that
 * keeps a link to its source. Values are read once at construction, so set changes only this array
 * and leaves the RdRow as it was.
 */
package kd.epm.epbs.business.rules.support.dataset;

import java.util.Arrays;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.epm.epbs.business.relation.model.RdRow;

/**
 * @description: 把 RdRow 按 rowMeta 的字段顺序取值，包装为可编辑的 algo Row
 */
@SuppressWarnings("unused")
public class RdRow2RowWrapper extends AbstractRow {

    private final RowMeta rowMeta;
    private final Object[] values;
    private final RdRow rdRow;

    public RdRow2RowWrapper(RowMeta rowMeta, RdRow rdRow) {
        this.rowMeta = rowMeta;

        Object[] values = new Object[rowMeta.getFieldCount()];

        for (Field field : rowMeta.getFields()) {
            // Placing each value at the index rowMeta gives for its field name keeps the array in
            // meta order, even if the RdRow stores its columns differently.
            values[rowMeta.getFieldIndex(field.getName())] = rdRow.getOriginalValue(field.getName());
        }
        this.values = values;

        this.rdRow = rdRow;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public void set(String fieldName, Object value) {
        set(rowMeta.getFieldIndex(fieldName), value);
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public Object[] values() {
        // The live backing array is returned, so callers writing into it edit this row directly.
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public RdRow getRdRow() {
        return rdRow;
    }

}

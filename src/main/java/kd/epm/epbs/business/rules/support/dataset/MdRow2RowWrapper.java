/*
 * Copies an OLAP result Row into a value array laid out by a RowMeta, so algo code can read and
 * edit it by index or field name while the source Row stays reachable. Values are read once in the
 * constructor, so later set calls change only this copy and never the source row.
 */
package kd.epm.epbs.business.rules.support.dataset;

import java.util.Arrays;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.epm.epbs.business.olap.bean.Row;

/**
 * @description: 把 OlapServer 返回的 Row 按 rowMeta 的字段顺序取值，包装为 algo 的 Row
 */
@SuppressWarnings("unused")
public class MdRow2RowWrapper extends AbstractRow {


    private final RowMeta rowMeta;
    private final Object[] values;
    private final Row row;

    public MdRow2RowWrapper(RowMeta rowMeta, Row row) {
        this.rowMeta = rowMeta;
        Object[] values = new Object[rowMeta.getFieldCount()];

        for (Field field : rowMeta.getFields()) {
            // Each slot is found through the field's index by name, so the array follows rowMeta
            // order whatever the column order of the source row.
            values[rowMeta.getFieldIndex(field.getName())] = row.getOriginalValue(field.getName());
        }
        this.values = values;
        this.row = row;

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
        // Returns the backing array itself, so writes into it change this row.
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

    public Row getRow() {
        return row;
    }

}

// Stand-in for the platform's job row: an array of values, read and written by position.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import host.db.Orm;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) Orm.convert(BigDecimal.class, values[index]);
    }

    public Long getLong(int index) {
        return (Long) Orm.convert(Long.class, values[index]);
    }

    public int size() {
        return values.length;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}

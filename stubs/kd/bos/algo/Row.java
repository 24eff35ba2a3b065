// Stand-in for the platform's algo row: values by index or field name, with converting getters.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import host.db.Orm;

public interface Row {
    RowMeta getRowMeta();

    Object get(int index);

    default Object get(String field) {
        return get(getRowMeta().getFieldIndex(field));
    }

    default int size() {
        return getRowMeta().getFieldCount();
    }

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        return (Long) Orm.convert(Long.class, get(field));
    }

    default Long getLong(int index) {
        return (Long) Orm.convert(Long.class, get(index));
    }

    default Integer getInteger(String field) {
        return (Integer) Orm.convert(Integer.class, get(field));
    }

    default Integer getInteger(int index) {
        return (Integer) Orm.convert(Integer.class, get(index));
    }

    default BigDecimal getBigDecimal(String field) {
        return (BigDecimal) Orm.convert(BigDecimal.class, get(field));
    }

    default BigDecimal getBigDecimal(int index) {
        return (BigDecimal) Orm.convert(BigDecimal.class, get(index));
    }

    default Boolean getBoolean(String field) {
        return (Boolean) Orm.convert(Boolean.class, get(field));
    }

    default Boolean getBoolean(int index) {
        return (Boolean) Orm.convert(Boolean.class, get(index));
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }

    default Date getDate(int index) {
        return (Date) get(index);
    }
}

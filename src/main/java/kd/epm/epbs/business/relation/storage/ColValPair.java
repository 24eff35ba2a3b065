/*
 * A mutable pair of a column name and a value with public fields, used as one equality search
 * condition.
 */
package kd.epm.epbs.business.relation.storage;

/**
 * 查找条件：字段名称与字段值
 */
public class ColValPair<T> {

    public String columnName;

    public T value;

    public ColValPair(String columnName, T value) {
        this.columnName = columnName;
        this.value = value;
    }
}

// Stand-in for the platform's selected list row: the primary key of one row picked in a list.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;

    private Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }

    private java.util.Map<String, Object> dataMap;

    public java.util.Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(java.util.Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }
}

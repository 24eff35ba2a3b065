package kd.epm.epbs.business.bd.manage;

import java.io.Serializable;

/**
 * One field of a base-data object: its id, the field that holds its value, and its display
 * number and name.
 */
public class BaseDataFieldInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private String fieldName;
    private String number;
    private String name;

    public BaseDataFieldInfoBean(long id, String fieldName, String number, String name) {
        this.id = id;
        this.fieldName = fieldName;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}

package kd.epm.epbs.business.mservice;

import java.io.Serializable;

/**
 * One sort order of a data-model query: the field and its direction ("asc" or "desc").
 */
public class EPDMOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;

    private String value;

    public EPDMOrder(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }
}

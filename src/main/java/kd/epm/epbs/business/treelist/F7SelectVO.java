package kd.epm.epbs.business.treelist;

import java.io.Serializable;

/**
 * What an F7 (selection) page returns for a selected row: its id, number and name.
 */
public class F7SelectVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long dataId;

    private String number;

    private String name;

    public F7SelectVO() {
    }

    public F7SelectVO(long dataId, String number, String name) {
        this.dataId = dataId;
        this.number = number;
        this.name = name;
    }
}

package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;

/**
 * One column of an import template: the field it fills, the title shown in the header row and
 * the note on the title.
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String columnKey;

    private final String columnNum;

    private final String comment;

    public Header(String columnKey, String columnNum, String comment) {
        this.columnKey = columnKey;
        this.columnNum = columnNum;
        this.comment = comment;
    }

    public String getColumnKey() {
        return columnKey;
    }

    /**
     * The title shown in the header row.
     */
    public String getColumnNum() {
        return columnNum;
    }

    public String getComment() {
        return comment;
    }
}

package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;

/**
 * One column of an import template: the field it fills (written in the template's number row, the
 * header row the import reads), the title shown above it and the note on the title.
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String columnNum;

    private final String columnName;

    private final String comment;

    public Header(String columnNum, String columnName, String comment) {
        this.columnNum = columnNum;
        this.columnName = columnName;
        this.comment = comment;
    }

    /**
     * The field the column fills, as written in the number row.
     */
    public String getColumnNum() {
        return columnNum;
    }

    /**
     * The title shown above the number row.
     */
    public String getColumnName() {
        return columnName;
    }

    public String getComment() {
        return comment;
    }
}

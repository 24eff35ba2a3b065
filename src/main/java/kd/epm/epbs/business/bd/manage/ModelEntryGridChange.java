package kd.epm.epbs.business.bd.manage;

import java.util.List;

/**
 * The edits of one grid row kept in the page cache until saved: the row's record id, its source
 * base-data id and catalog, and the changed columns with their new values at the same positions.
 */
public class ModelEntryGridChange {
    private long id;
    private long sourceid;
    private long catalogid;
    private List<String> changeData;
    private List<String> filed;
    private int rowIndex;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSourceid() {
        return sourceid;
    }

    public void setSourceid(long sourceid) {
        this.sourceid = sourceid;
    }

    public long getCatalogid() {
        return catalogid;
    }

    public void setCatalogid(long catalogid) {
        this.catalogid = catalogid;
    }

    public List<String> getChangeData() {
        return changeData;
    }

    public void setChangeData(List<String> changeData) {
        this.changeData = changeData;
    }

    public List<String> getFiled() {
        return filed;
    }

    public void setFiled(List<String> filed) {
        this.filed = filed;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}

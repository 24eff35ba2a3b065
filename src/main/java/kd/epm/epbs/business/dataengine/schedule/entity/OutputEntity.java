/*
 * Describes one output of a job as a plain bean whose getters and setters read and write the
 * fields directly, with no checks and no copying, so arrays and maps passed in stay shared with
 * the caller. The three-argument constructor fills number, parent, type and rowMeta, while the
 * empty one leaves every field null. Params, update, route and table are only ever filled through
 * their setters.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.Map;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;

/**
 * One output of a job configuration: what it writes (type), from which transfer (parent), with
 * which columns (rowMeta), and where: table and route, or an update statement, plus free
 * parameters.
 */
public class OutputEntity implements IEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Fields are protected, so a subclass can set them without going through the setters.
     */
    protected String number;

    protected OutputTypeEnum type;

    protected String parent;

    protected RowMetaEntity[] rowMeta;

    protected Map<String, Object> params;

    protected String update;

    protected String route;

    protected String table;

    /**
     * Leaves number null as well, so a caller using this constructor must set the number itself.
     */
    public OutputEntity() {
    }

    /**
     * The number is generated, as for DbInputSourceEntity.
     */
    public OutputEntity(String parent, OutputTypeEnum type, RowMetaEntity[] rowMeta) {
        // A fresh id is drawn on each call, so two outputs built from the same arguments still get
        // different numbers.
        this.number = ID.genStringId();
        this.parent = parent;
        this.type = type;
        this.rowMeta = rowMeta;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public OutputTypeEnum getType() {
        return type;
    }

    public void setType(OutputTypeEnum type) {
        this.type = type;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public RowMetaEntity[] getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMetaEntity[] rowMeta) {
        this.rowMeta = rowMeta;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}

package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.Map;

/**
 * Input source of type ROW: rows handed in through the environment, with their row meta.
 */
public class RowInputSourceEntity extends InputSourceEntity {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> params;

    private RowMetaEntity[] rowMeta;

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public RowMetaEntity[] getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMetaEntity[] rowMeta) {
        this.rowMeta = rowMeta;
    }
}

package kd.epm.epbs.business.dataengine.schedule.entity;

/**
 * Parameters of a DB input source: the SQL and its parameters.
 */
public class InputSourceDbParamEntity extends InputSourceParamEntity {

    private static final long serialVersionUID = 1L;

    private String sql;

    private ParamEntity[] params;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public ParamEntity[] getParams() {
        return params;
    }

    public void setParams(ParamEntity[] params) {
        this.params = params;
    }
}

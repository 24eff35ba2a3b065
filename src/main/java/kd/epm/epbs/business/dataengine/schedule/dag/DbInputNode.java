/*
 * Turns a SQL input node into the algo DbInput that the job reads. The route, SQL, parameters and
 * row meta come from fields set through the setters before buildAlgoInput is called.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import kd.bos.algo.Input;
import kd.bos.algo.input.DbInput;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

/**
 * 数据库SQL输入：在指定分库上执行查询
 */
public class DbInputNode extends InputNode {
    private String algoKey;
    private String route;
    private String sql;
    private Object[] params;

    /**
     * "$SELECT_FIELDS" in the SQL is replaced with the fields of the row meta. Without an algoKey
     * the name comes from the node number.
     */
    @Override
    public Input buildAlgoInput() {
        String selectFields = ScheduleUtils.buildSelectFields(this.rowMeta);
        String query = this.sql;
        // If the row meta yields no select fields, the SQL is sent as written and any placeholder
        // stays in it.
        if (!StringUtils.isEmpty(selectFields)) {
            query = query.replace("$SELECT_FIELDS", selectFields);
        }
        // For example, an empty algoKey on a node numbered "N3" gives the key "algoKey-N3".
        String key = StringUtils.isEmpty(this.algoKey) ? "algoKey-" + getNumber() : this.algoKey;
        return new DbInput(key, this.route, query, this.params, this.rowMeta);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public void setAlgoKey(String algoKey) {
        this.algoKey = algoKey;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }
}

/*
 * Builds a JdbcInput for an external source from the link config, the SQL, the parameters and the
 * row meta held by the node.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.Map;

import kd.bos.algo.Input;
import kd.epm.epbs.business.dataengine.computing.inputs.JdbcInput;

/**
 * 外部数据源SQL输入：按链接配置连接后执行查询
 */
public class JdbcInputNode extends InputNode {
    private String sql;
    private Object[] params;
    private Map<String, Object> linkCfg;

    @Override
    public Input buildAlgoInput() {
        // The SQL goes through as written, with no select-field substitution as DbInputNode does.
        return new JdbcInput(this.linkCfg, this.sql, this.params, this.rowMeta);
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

    public Map<String, Object> getLinkCfg() {
        return linkCfg;
    }

    public void setLinkCfg(Map<String, Object> linkCfg) {
        this.linkCfg = linkCfg;
    }
}

/*
 * Carries one rule parameter: an expression, a condition, fixed parameter values and dynamic
 * environment entries, exposed through plain accessors.
 */
package kd.epm.epbs.business.dataengine.schedule.bean;

import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.schedule.entity.ParamEntity;

/**
 * description： 规则作业请求参数
 *
 */
public class RuleJobRequestParam {
    /**
     * 参数表达式
     */
    private String express;
    private String condition;
    /**
     * 参数值
     */
    private ParamEntity[] params;
    /**
     * 动态参数
     */
    private FuncEnv[] envs;

    public RuleJobRequestParam() {
    }

    /**
     * Sets only the expression; condition, params and envs stay null until set.
     */
    public RuleJobRequestParam(String express) {
        this.express = express;
    }

    public String getExpress() {
        return express;
    }

    public void setExpress(String express) {
        this.express = express;
    }

    public FuncEnv[] getEnvs() {
        return envs;
    }

    public void setEnvs(FuncEnv[] envs) {
        this.envs = envs;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public ParamEntity[] getParams() {
        return params;
    }

    public void setParams(ParamEntity[] params) {
        this.params = params;
    }
}

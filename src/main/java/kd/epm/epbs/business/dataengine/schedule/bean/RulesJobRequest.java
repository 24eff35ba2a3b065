/*
 * Bundles several rule job configurations with a request-level condition and parameter values. The
 * no-argument constructor leaves all three fields null until they are set.
 */
package kd.epm.epbs.business.dataengine.schedule.bean;

import kd.epm.epbs.business.dataengine.schedule.entity.ParamEntity;

public class RulesJobRequest {

    private String condition;

    private ParamEntity[] params;

    private RuleJobConfig[] jobs;

    public RulesJobRequest() {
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

    public RuleJobConfig[] getJobs() {
        return jobs;
    }

    public void setJobs(RuleJobConfig[] jobs) {
        this.jobs = jobs;
    }
}

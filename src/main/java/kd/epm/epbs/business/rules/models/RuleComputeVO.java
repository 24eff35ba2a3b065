package kd.epm.epbs.business.rules.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A rule computation handed to the compute service: the jobs, and the shared condition with its
 * parameters built from the scope's filters (filterMap: field, then condition, then values). Its
 * JSON is read as a RulesJobRequest.
 */
public class RuleComputeVO {

    private List<JobVO> jobs = new ArrayList<>(4);

    private Map<String, Map<String, List<Object>>> filterMap;

    private String condition;

    private List<ConditionParamVO> params = new ArrayList<>(8);

    public void addJobVO(JobVO jobVO) {
        jobs.add(jobVO);
    }

    public List<JobVO> getJobs() {
        return jobs;
    }

    public Map<String, Map<String, List<Object>>> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(Map<String, Map<String, List<Object>>> filterMap) {
        this.filterMap = filterMap;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<ConditionParamVO> getParams() {
        return params;
    }

    public void addConditionParamVO(ConditionParamVO paramVO) {
        params.add(paramVO);
    }

    /**
     * One job: its type ("model" or "olap"), the update target, dimension, column and metric
     * fields, the compute expression, the source expressions (params) and the services it reads
     * and writes (env).
     */
    public static class JobVO {

        private String type;

        private String update;

        private List<String> dims;

        private List<String> cols;

        private List<String> metrics;

        private String express;

        private List<ExpressVO> params = new ArrayList<>(4);

        private Map<String, CommonApiParam> env;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUpdate() {
            return update;
        }

        public void setUpdate(String update) {
            this.update = update;
        }

        public List<String> getDims() {
            return dims;
        }

        public void setDims(List<String> dims) {
            this.dims = dims;
        }

        public List<String> getCols() {
            return cols;
        }

        public void setCols(List<String> cols) {
            this.cols = cols;
        }

        public List<String> getMetrics() {
            return metrics;
        }

        public void setMetrics(List<String> metrics) {
            this.metrics = metrics;
        }

        public String getExpress() {
            return express;
        }

        public void setExpress(String express) {
            this.express = express;
        }

        public List<ExpressVO> getParams() {
            return params;
        }

        public Map<String, CommonApiParam> getEnv() {
            return env;
        }

        public void setEnv(Map<String, CommonApiParam> env) {
            this.env = env;
        }
    }

    /**
     * One source expression: the expression, the fields its condition uses, the business model
     * it reads (0 for the current one), and its own condition with parameters.
     */
    public static class ExpressVO {

        private String express;

        private List<String> conditionFields;

        private long bizmodelId;

        private String condition;

        private List<ConditionParamVO> params;

        public String getExpress() {
            return express;
        }

        public void setExpress(String express) {
            this.express = express;
        }

        public List<String> getConditionFields() {
            return conditionFields;
        }

        public void setConditionFields(List<String> conditionFields) {
            this.conditionFields = conditionFields;
        }

        public long getBizmodelId() {
            return bizmodelId;
        }

        public void setBizmodelId(long bizmodelId) {
            this.bizmodelId = bizmodelId;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public List<ConditionParamVO> getParams() {
            return params;
        }

        public void setParams(List<ConditionParamVO> params) {
            this.params = params;
        }
    }

    /**
     * A service the job calls: cloud, app id, service and method, with its parameters.
     */
    public static class CommonApiParam {

        private final String cloud;

        private final String appid;

        private final String service;

        private final String method;

        private final Map<String, Object> params = new HashMap<>(8);

        public CommonApiParam(String cloud, String appid, String service, String method) {
            this.cloud = cloud;
            this.appid = appid;
            this.service = service;
            this.method = method;
        }

        public void addParam(String key, Object value) {
            params.put(key, value);
        }

        public Map<String, Object> getParams() {
            return params;
        }

        public String getCloud() {
            return cloud;
        }

        public String getAppid() {
            return appid;
        }

        public String getService() {
            return service;
        }

        public String getMethod() {
            return method;
        }
    }

    /**
     * One '?' parameter of a condition: its type name and value.
     */
    public static class ConditionParamVO {

        private final String type;

        private final Object value;

        public ConditionParamVO(String type, Object value) {
            this.type = type;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }
}

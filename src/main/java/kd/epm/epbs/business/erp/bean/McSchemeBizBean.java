/*
 * Carries one business item of a distribution: which record (entityNumber, bizId) under which
 * strategy, with its config and operation type. It is built either from a McDisSchemeDetailBean or
 * from a queried DynamicObject, and only the latter fills opStatus. McSchemeRecordBean holds a
 * list of these items per target.
 */
package kd.epm.epbs.business.erp.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class McSchemeBizBean {

    /**
     * 策略号
     */
    private String strategyNum;
    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 业务ID
     */
    private long bizId;
    /**
     * 配置
     */
    private String config;

    /**
     * 操作类型
     */
    private String opType;

    /**
     * 操作状态
     */
    private String opStatus;

    /**
     * Copies the detail's five matching values. opStatus is left null because the detail bean has
     * no status field.
     */
    public McSchemeBizBean(McDisSchemeDetailBean mcDisSchemeDetailBean) {
        this.entityNumber = mcDisSchemeDetailBean.getEntityNumber();
        this.bizId = mcDisSchemeDetailBean.getBizId();
        this.strategyNum = mcDisSchemeDetailBean.getStrategyNum();
        this.config = mcDisSchemeDetailBean.getConfig();
        this.opType = mcDisSchemeDetailBean.getOpType();
    }

    /**
     * Expects a row with the keys entityNumber, bizId, strategy, config, opType and opStatus. Here
     * the strategy number is read from the key strategy, whereas the detail bean reads
     * strategynum.
     */
    public McSchemeBizBean(DynamicObject dynamicObject) {
        this.entityNumber = dynamicObject.getString("entityNumber");
        this.bizId = dynamicObject.getLong("bizId");
        this.strategyNum = dynamicObject.getString("strategy");
        this.config = dynamicObject.getString("config");
        this.opType = dynamicObject.getString("opType");
        this.opStatus = dynamicObject.getString("opStatus");
    }

    public String getStrategyNum() {
        return strategyNum;
    }

    public void setStrategyNum(String strategyNum) {
        this.strategyNum = strategyNum;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getBizId() {
        return bizId;
    }

    public void setBizId(long bizId) {
        this.bizId = bizId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getOpStatus() {
        return opStatus;
    }

    public void setOpStatus(String opStatus) {
        this.opStatus = opStatus;
    }
}

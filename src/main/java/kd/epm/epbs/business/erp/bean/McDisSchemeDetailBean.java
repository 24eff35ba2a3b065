/*
 * Holds one detail row of a distribution scheme, built either empty for the setters or copied
 * field by field from a loaded DynamicObject. The row ties a scheme ID to a business record (bizId
 * plus entityNumber), a strategy number, a config string and an operation type. McSchemeBizBean's
 * first constructor copies these same values, except id and schemeId, to carry them onward.
 */
package kd.epm.epbs.business.erp.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下发方案明细
 */
public class McDisSchemeDetailBean {

    private long id;
    private long schemeId;
    private String strategyNum;
    private long bizId;
    private String entityNumber;
    private String config;
    private String opType;

    public McDisSchemeDetailBean() {
    }

    /**
     * Reads the keys id, scheme, strategynum, bizId, entitynumber, config and opType. The scheme
     * property is read as a long into schemeId. No null check is made, so a null row throws
     * NullPointerException.
     */
    public McDisSchemeDetailBean(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        this.schemeId = dynamicObject.getLong("scheme");
        this.strategyNum = dynamicObject.getString("strategynum");
        this.bizId = dynamicObject.getLong("bizId");
        this.entityNumber = dynamicObject.getString("entitynumber");
        this.config = dynamicObject.getString("config");
        this.opType = dynamicObject.getString("opType");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getStrategyNum() {
        return strategyNum;
    }

    public void setStrategyNum(String strategyNum) {
        this.strategyNum = strategyNum;
    }

    public long getBizId() {
        return bizId;
    }

    public void setBizId(long bizId) {
        this.bizId = bizId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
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

}

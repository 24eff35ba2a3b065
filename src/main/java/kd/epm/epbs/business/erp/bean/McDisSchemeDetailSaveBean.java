/*
 * Carries one detail row to be saved. The business record identity (bizId, entityNumber) is fixed
 * at construction, while opType stays changeable and config starts null until setConfig is called.
 */
package kd.epm.epbs.business.erp.bean;

/**
 * 下发方案明细
 */
public class McDisSchemeDetailSaveBean {

    private final long bizId;
    private final String entityNumber;
    private String config;
    private String opType;

    public McDisSchemeDetailSaveBean(long bizId, String entityNumber, String opType) {
        this.bizId = bizId;
        this.entityNumber = entityNumber;
        this.opType = opType;
    }

    public long getBizId() {
        return bizId;
    }

    public String getEntityNumber() {
        return entityNumber;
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

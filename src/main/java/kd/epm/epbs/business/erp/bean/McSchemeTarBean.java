/*
 * Holds one target row of a distribution scheme: the tenant, the target model and the target
 * business model with their IDs, numbers and names, plus a remark. McSchemeBean builds one per
 * entryentity row through the loading constructor. McSchemeRecordBean copies every field except id
 * and remark, and McSchemeTarSelectBean extends this class with a tenant name for F7 selection.
 */
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下发方案目标
 */
public class McSchemeTarBean implements Serializable {

    private long id;
    private long tenantId;
    private long tarModelId;
    private String tarModelNum;
    private String tarModelName;
    private long tarBizModelId;
    private String tarBizModelNum;
    private String tarBizModelName;
    private String remark;

    public McSchemeTarBean() {
    }

    /**
     * Unlike McSchemeBean's constructor, this one has no null check, so a null row throws
     * NullPointerException. IDs come from tenant_id, tarModel and tarBizModel, while each number
     * and name is read from its own key.
     */
    public McSchemeTarBean(DynamicObject loadDynamicObject) {
        this.id = loadDynamicObject.getLong("id");
        this.tenantId = loadDynamicObject.getLong("tenant_id");
        this.tarModelId = loadDynamicObject.getLong("tarModel");
        this.tarModelNum = loadDynamicObject.getString("tarModelNum");
        this.tarModelName = loadDynamicObject.getString("tarModelName");
        this.tarBizModelId = loadDynamicObject.getLong("tarBizModel");
        this.tarBizModelNum = loadDynamicObject.getString("tarBizModelNum");
        this.tarBizModelName = loadDynamicObject.getString("tarBizModelName");
        this.remark = loadDynamicObject.getString("remark");
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getTarModelId() {
        return tarModelId;
    }

    public void setTarModelId(long tarModelId) {
        this.tarModelId = tarModelId;
    }

    public String getTarModelNum() {
        return tarModelNum;
    }

    public void setTarModelNum(String tarModelNum) {
        this.tarModelNum = tarModelNum;
    }

    public String getTarModelName() {
        return tarModelName;
    }

    public void setTarModelName(String tarModelName) {
        this.tarModelName = tarModelName;
    }

    public long getTarBizModelId() {
        return tarBizModelId;
    }

    public void setTarBizModelId(long tarBizModelId) {
        this.tarBizModelId = tarBizModelId;
    }

    public String getTarBizModelNum() {
        return tarBizModelNum;
    }

    public void setTarBizModelNum(String tarBizModelNum) {
        this.tarBizModelNum = tarBizModelNum;
    }

    public String getTarBizModelName() {
        return tarBizModelName;
    }

    public void setTarBizModelName(String tarBizModelName) {
        this.tarBizModelName = tarBizModelName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}

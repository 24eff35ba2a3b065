/*
 * Represents one notice that a distribution scheme sends from a source model to a target model,
 * with the batch, tenant string, status and application number. It is filled from a queried row
 * through init, to which the DynamicObject constructor delegates, and is turned into a new
 * epbs_mc_scheme_notice object by genDy. The tenantinfo string is parsed lazily into a cached
 * tuple that backs getTenantCode, getCtsyTenantId and getAccountId. Those derived getters, isEdit
 * and the cached tuple are marked JsonIgnore, so they stay out of JSON.
 */
package kd.epm.epbs.business.erp.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.IDUtils;

/**
 * @Title: McSchemeNoticeBean
 */
public class McSchemeNoticeBean implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * The only boxed ID. It stays null when the bean is built with the no-arg or schemeId
     * constructor, while the primitive IDs default to zero.
     */
    public Long id;

    /**
     * 下发方案
     */
    private long schemeId;

    /**
     * 下发方案
     */
    private String schemeNum;

    /**
     * 下发方案
     */
    private String schemeName;
    /**
     * 上游模型
     */
    private long srcModelId;

    private String srcModelName;

    /**
     * 上游业务模型
     */
    private long srcBizModelId;

    private String srcBizModelName;

    /**
     * 下游模型
     */
    private long tarModelId;

    /**
     * 下游业务模型
     */
    private long tarBizModelId;

    /**
     * 批次ID
     */
    private long batchId;

    /**
     * 租户信息
     */
    private String tenantinfo;

    /**
     * 状态
     * @see McSchemeNoticeStatusEnum
     */
    private String status;

    private String appNum;

    /**
     * Cache for the parsed tenantinfo. It is filled on first use and never reset, so a later
     * setTenantinfo or init call does not change what getTenantCode, getCtsyTenantId and
     * getAccountId return.
     */
    @JsonIgnore
    private ThreeTuple<String, Long, Long> threeTuple;

    public McSchemeNoticeBean() {
    }

    /**
     * Sets only schemeId; every other field keeps its default until the setters or init fill it.
     */
    public McSchemeNoticeBean(long schemeId) {
        this.schemeId = schemeId;

    }

    /**
     * Reads the mixed-case keys of the query row (for example scheme, srcBizModel, tarModel,
     * appnum). It may be called again to overwrite all these fields, but it does not clear the
     * cached tuple.
     */
    public void init(DynamicObject dy) {
        this.id = dy.getLong("id");
        this.schemeId = dy.getLong("scheme");
        this.schemeNum = dy.getString("schemeNum");
        this.schemeName = dy.getString("schemeName");
        this.srcBizModelName = dy.getString("srcBizModelName");
        this.srcModelName = dy.getString("srcModelName");

        this.srcModelId = dy.getLong("srcmodel");
        this.srcBizModelId = dy.getLong("srcBizModel");
        // The target model goes through IDUtils.toLong2 on the raw value instead of getLong,
        // unlike the other model IDs read here.
        this.tarModelId = IDUtils.toLong2(dy.get("tarModel"));
        this.tarBizModelId = dy.getLong("tarBizModel");
        this.batchId = dy.getLong("batchId");
        this.tenantinfo = dy.getString("tenantinfo");
        this.status = dy.getString("status");
        this.appNum = dy.getString("appnum");
    }

    public McSchemeNoticeBean(DynamicObject dynamicObject) {
        init(dynamicObject);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeNum() {
        return schemeNum;
    }

    public void setSchemeNum(String schemeNum) {
        this.schemeNum = schemeNum;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public long getSrcModelId() {
        return srcModelId;
    }

    public void setSrcModelId(long srcModelId) {
        this.srcModelId = srcModelId;
    }

    public long getSrcBizModelId() {
        return srcBizModelId;
    }

    public void setSrcBizModelId(long srcBizModelId) {
        this.srcBizModelId = srcBizModelId;
    }

    public long getTarModelId() {
        return tarModelId;
    }

    public void setTarModelId(long tarModelId) {
        this.tarModelId = tarModelId;
    }

    public long getTarBizModelId() {
        return tarBizModelId;
    }

    public void setTarBizModelId(long tarBizModelId) {
        this.tarBizModelId = tarBizModelId;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getTenantinfo() {
        return tenantinfo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @JsonIgnore
    public boolean isEdit() {
        // True only while status equals the WAIT_CONFIRM code. A null status gives false because
        // equals is called on the enum's code.
        return McSchemeNoticeStatusEnum.WAIT_CONFIRM.getCode().equals(this.status);
    }

    public void setTenantinfo(String tenantinfo) {
        this.tenantinfo = tenantinfo;
    }

    public String getSrcModelName() {
        return srcModelName;
    }

    public void setSrcModelName(String srcModelName) {
        this.srcModelName = srcModelName;
    }

    public String getSrcBizModelName() {
        return srcBizModelName;
    }

    public void setSrcBizModelName(String srcBizModelName) {
        this.srcBizModelName = srcBizModelName;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    @JsonIgnore
    public String getTenantCode() {
        return getThreeTuple().item1;
    }

    /**
     * 解析租户信息，格式为 租户编码:租户ID:账套ID
     */
    @JsonIgnore
    protected ThreeTuple<String, Long, Long> getThreeTuple() {
        if (threeTuple == null) {
            // tenantinfo is expected as code:tenantId:accountId; for example "t1:100:200" yields
            // code t1, tenant 100 and account 200. A null tenantinfo throws NullPointerException,
            // fewer than three parts throws ArrayIndexOutOfBoundsException, and non-numeric ID
            // parts throw NumberFormatException. Parts after the third are ignored.
            String[] s = tenantinfo.split(":");
            threeTuple = new ThreeTuple<String, Long, Long>(s[0], Long.parseLong(s[1]), Long.parseLong(s[2]));
        }
        return threeTuple;
    }

    @JsonIgnore
    public Long getAccountId() {
        return getThreeTuple().item3;
    }

    @JsonIgnore
    public Long getCtsyTenantId() {
        return getThreeTuple().item2;
    }

    /**
     * 生成epbs_mc_scheme_notice数据
     */
    public DynamicObject genDy() {
        // Builds a fresh object, and this bean's id is not written to it. Keys are written in
        // lowercase. status is set to the NULL code of McSchemeNoticeStatusEnum rather than copied
        // from this bean's status.
        final DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject("epbs_mc_scheme_notice");
        dynamicObject.set("scheme", this.getSchemeId());
        dynamicObject.set("schemenum", this.getSchemeNum());
        dynamicObject.set("schemename", this.getSchemeName());
        dynamicObject.set("srcmodel", this.getSrcModelId());
        dynamicObject.set("srcbizmodel", this.getSrcBizModelId());
        dynamicObject.set("tarmodel", this.getTarModelId());
        dynamicObject.set("tarbizmodel", this.getTarBizModelId());
        dynamicObject.set("status", McSchemeNoticeStatusEnum.NULL.getCode());
        dynamicObject.set("batchid", this.getBatchId());
        dynamicObject.set("tenantinfo", this.getTenantinfo());
        dynamicObject.set("appnum", this.getAppNum());
        dynamicObject.set("srcmodelname", this.getSrcModelName());
        dynamicObject.set("srcbizmodelname", this.getSrcBizModelName());
        return dynamicObject;
    }
}

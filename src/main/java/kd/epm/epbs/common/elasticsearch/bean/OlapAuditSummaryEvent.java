/*
 * Mutable bean describing one OLAP command for the audit summary: the cube and index it belongs
 * to, who ran it, from which address and when, and through which app, form and operation. Every
 * field starts null and changes only through its setter, and nothing is checked or derived. Each
 * private field has a matching getter and setter pair, so a JSON mapper can read and write it by
 * property name. The event id is what ties this summary to the data change documents of the same
 * command.
 */
package kd.epm.epbs.common.elasticsearch.bean;

import java.util.Date;

/**
 * 多维审计汇总事件：一条多维指令的操作信息，写入审计汇总索引
 */
public class OlapAuditSummaryEvent {

    /**
     * 索引
     */
    private String esIndex;

    /**
     * 立方体编码
     */
    private String cubeNumber;

    /**
     * 请求追踪ID
     */
    private String traceId;

    /**
     * 事件ID，关联数据变动文档
     */
    private String eventId;

    /**
     * 客户端IP
     */
    private String ip;

    /**
     * 操作类型
     */
    private String operateType;

    /**
     * 多维指令
     */
    private String operateData;

    /**
     * 操作时间
     */
    private Date operateTime;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 用户名称
     */
    private String userName;

    /**
     * 应用
     */
    private String appId;

    /**
     * 表单
     */
    private String formId;

    /**
     * 操作方法
     */
    private String opMethod;

    /**
     * 操作标识
     */
    private String opKey;

    public String getEsIndex() {
        return esIndex;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getOperateData() {
        return operateData;
    }

    public void setOperateData(String operateData) {
        this.operateData = operateData;
    }

    /**
     * The Date is returned as held, not copied, so a caller that changes it also changes this
     * event's time.
     */
    public Date getOperateTime() {
        return operateTime;
    }

    /**
     * The given Date is kept by reference, so later changes to it by the caller show up in this
     * event.
     */
    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }
}

/*
 * Holds one audited data change as a plain serializable bean. It records the old and new values,
 * where the change sits as dimension members, who made it, when, from which ip, and with which
 * operation and form. Every field starts null, and the setters store what they are given without
 * checks or copies.
 */
package kd.epm.epbs.business.log.audit;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 审计日志记录：一条数据变动及其操作信息
 */
public class AuditLogBill implements Serializable {

    private static final long serialVersionUID = 1L;

    private String eventId;

    private String dataDocId;

    private String traceId;

    /**
     * 操作用户名称
     */
    private String userDy;

    private String ip;

    private String operateType;

    /**
     * 操作表单
     */
    private String transactionType;

    /**
     * The Date is kept as given, not copied, so changing that Date object later also changes this
     * record.
     */
    private Date operateTime;

    /**
     * 维度编码（小写） -> 成员显示文本
     */
    private Map<String, String> dimMemberToDojMap;

    /**
     * Old and new values are held as text, so any value, numeric or not, is a string here.
     */
    private String oldValue;

    private String newValue;

    /**
     * Typed only as Object, so a reader has to know what the writer stored before casting it.
     */
    private Object typeChange;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getDataDocId() {
        return dataDocId;
    }

    public void setDataDocId(String dataDocId) {
        this.dataDocId = dataDocId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getUserDy() {
        return userDy;
    }

    public void setUserDy(String userDy) {
        this.userDy = userDy;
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

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public Map<String, String> getDimMemberToDojMap() {
        return dimMemberToDojMap;
    }

    /**
     * The map is stored as passed. Its keys are meant to be lower case per the field's note, and
     * this setter does not lower them.
     */
    public void setDimMemberToDojMap(Map<String, String> dimMemberToDojMap) {
        this.dimMemberToDojMap = dimMemberToDojMap;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public Object getTypeChange() {
        return typeChange;
    }

    public void setTypeChange(Object typeChange) {
        this.typeChange = typeChange;
    }
}

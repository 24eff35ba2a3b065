/*
 * Holds one row of an OLAP transaction history. Jackson fills transactionId, traceId, time, value
 * and cellKeyIndex from the "history" JSON, with value read through HumamNumDeserializer.
 * groupIndex and opLog carry no JSON mapping and are set by code afterwards.
 */
package kd.epm.epbs.business.log.olap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kd.epm.epbs.business.log.trace.TraceOpLog;
import kd.epm.epbs.common.util.HumamNumDeserializer;

public class TransactionTraceInfo {

    @JsonProperty("transactionId")
    private Long transactionId;

    @JsonProperty("traceId")
    private Long traceId;

    @JsonProperty("time")
    private String time;

    /**
     * Kept as Object because its form depends on HumamNumDeserializer.
     */
    @JsonProperty("value")
    @JsonDeserialize(using = HumamNumDeserializer.class)
    private Object value;

    /**
     * Position of this row's cell within a multi-cell cellKey request; the batch query adds it to
     * the group offset to get groupIndex.
     */
    @JsonProperty("cellKeyIndex")
    private int cellKeyIndex;

    /**
     * 维度组合索引
     */
    private int groupIndex;

    /**
     * Operation log attached to the row by other code; OlapOpLogHelper never sets it.
     */
    private TraceOpLog opLog;

    /**
     * Leaves out cellKeyIndex, groupIndex and opLog.
     */
    @Override
    public String toString() {
        return "TransactionTraceInfo{" +
                "transactionId=" + transactionId +
                ", traceId=" + traceId +
                ", time=" + time +
                ", value=" + value +
                '}';
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }

    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public TraceOpLog getOpLog() {
        return opLog;
    }

    public void setOpLog(TraceOpLog opLog) {
        this.opLog = opLog;
    }

    public int getCellKeyIndex() {
        return cellKeyIndex;
    }

    public void setCellKeyIndex(int cellKeyIndex) {
        this.cellKeyIndex = cellKeyIndex;
    }
}

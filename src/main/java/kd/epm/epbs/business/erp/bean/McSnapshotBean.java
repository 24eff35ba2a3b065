/*
 * Wraps a snapshot DynamicObject and exposes its common fields as typed getters and setters. These
 * read and write the wrapped object directly and hold no copies, so a setter's change is seen by
 * every holder of the same object, and reads reflect changes made elsewhere. The constructor is
 * protected, so instances come from subclasses or from this package.
 */
package kd.epm.epbs.business.erp.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 存储公共字段和get/set方法
 */
public class McSnapshotBean {

    /**
     * Never null-checked; if null is passed in, every accessor throws NullPointerException.
     */
    private DynamicObject dy;

    protected McSnapshotBean(DynamicObject cur) {
        this.dy = cur;
    }

    public String getData() {
        return dy.getString("data");
    }

    public void setData(String data) {
        dy.set("data", data);
    }

    public String getRemark() {
        return dy.getString("remark");
    }

    public void setRemark(String remark) {
        dy.set("remark", remark);
    }

    public String getStrategyNum() {
        return dy.getString("strategynum");
    }

    public void setStrategyNum(String strategyNum) {
        dy.set("strategynum", strategyNum);
    }

    public long getBizId() {
        return dy.getLong("bizid");
    }

    public void setBizId(long bizId) {
        dy.set("bizid", bizId);
    }

    public String getEntityNumber() {
        return dy.getString("entitynumber");
    }

    public void setEntityNumber(String entityNumber) {
        dy.set("entitynumber", entityNumber);
    }

    public Long getBatchId() {
        return dy.getLong("batchid");
    }

    public void setBatchId(Long batchId) {
        dy.set("batchid", batchId);
    }

    public String getOpType() {
        return dy.getString("optype");
    }

    public void setOpType(String opType) {
        dy.set("optype", opType);
    }

    public void setBizNum(String bizNum) {
        dy.set("biznum", bizNum);
    }

    public String getBizNum() {
        return dy.getString("biznum");
    }

}

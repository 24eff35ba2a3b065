/*
 * Read-only record of one snapshot-detail row as returned by a query. Its only factory, gen,
 * copies the columns id, detailid, bizid, biznum, strategynum, optype, data, remark and
 * entitynumber from a Row. These are the same column names McSnapshotDynamicBuilder writes. Apart
 * from remark, every setter is private, so the fields are fixed once gen returns.
 */
package kd.epm.epbs.business.erp.bean;

import kd.bos.algo.Row;

public class McToDoListBean {

    private Long id;
    private Long detailId;
    private String strategyNum;
    private Long bizId;
    private String bizNumber;
    private String entityNumber;

    private String data;
    private String opType;
    private String remark;

    /**
     * Private so that instances can be created only through gen.
     */
    private McToDoListBean() { }

    public Long getDetailId() {
        return detailId;
    }

    public String getStrategyNum() {
        return strategyNum;
    }

    public Long getBizId() {
        return bizId;
    }

    public String getBizNumber() {
        return bizNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getData() {
        return data;
    }

    public String getOpType() {
        return opType;
    }

    private void setDetailId(Long detailId) {
        this.detailId = detailId;
    }

    private void setStrategyNum(String strategyNum) {
        this.strategyNum = strategyNum;
    }

    private void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    private void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    private void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    private void setData(String data) {
        this.data = data;
    }

    private void setOpType(String opType) {
        this.opType = opType;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * The only public setter, so callers can change the remark after gen has built the bean.
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getId() {
        return id;
    }

    private void setId(Long id) {
        this.id = id;
    }


    /**
     * Reads each column by name. A column missing from the query's row set makes the Row accessor
     * fail. Long columns come back as whatever row.getLong returns for null values.
     */
    public static McToDoListBean gen(Row row) {
        McToDoListBean bean = new McToDoListBean();
        bean.setId(row.getLong("id"));
        bean.setDetailId(row.getLong("detailid"));
        bean.setBizId(row.getLong("bizid"));
        bean.setBizNumber(row.getString("biznum"));
        bean.setStrategyNum(row.getString("strategynum"));
        bean.setOpType(row.getString("optype"));
        bean.setData(row.getString("data"));
        bean.setRemark(row.getString("remark"));
        bean.setEntityNumber(row.getString("entitynumber"));
        return bean;
    }
}

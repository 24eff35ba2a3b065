/*
 * Plain carrier for one received-data log entry. It links a business record (ID, name, number,
 * entity number) to a detail row ID, a strategy number and a status string. All fields are boxed
 * or reference types and there is no constructor logic, so any field left unset reads back as null
 * rather than zero.
 */
package kd.epm.epbs.business.erp.bean;

/**
 * 接口数据Bean
 */
public class McRecieveLogBean {

    private Long bizId;

    private String bizName;

    private String bizNumber;

    /**
     * Boxed Long, unlike the primitive detail id in McDisSchemeDetailBean, so a missing detail
     * link stays null.
     */
    private Long detailId;

    private String strategyNum;

    private String status;

    private String entitynumber;

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public Long getDetailId() {
        return detailId;
    }

    public void setDetailId(Long detailId) {
        this.detailId = detailId;
    }

    public String getStrategyNum() {
        return strategyNum;
    }

    public void setStrategyNum(String strategyNum) {
        this.strategyNum = strategyNum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

}

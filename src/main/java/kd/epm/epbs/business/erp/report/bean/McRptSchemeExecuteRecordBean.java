/*
 * Execution record of a sent report scheme, with a String status and an added exec id.
 */
package kd.epm.epbs.business.erp.report.bean;

public class McRptSchemeExecuteRecordBean extends BaseSchemeExecuteRecordBean<String> {
    private Long execId;

    public Long getExecId() {
        return execId;
    }

    public void setExecId(Long execId) {
        this.execId = execId;
    }
}

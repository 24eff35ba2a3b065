/*
 * Collects what is distributed to one target in one batch. From a McSchemeBean it takes the scheme
 * ID and batch ID, and from one McSchemeTarBean it takes the tenant plus the target model and
 * business model IDs, numbers and names. It also holds a status, an error message and the list of
 * McSchemeBizBean items. The pairing constructor copies these through the setters and leaves id,
 * status and errorMessage unset and the item list empty for the setters to fill.
 */
package kd.epm.epbs.business.erp.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 下发记录表Bean
 */
public class McSchemeRecordBean {

    private long id;
    private long schemeId;
    private long tenantId;
    private long tarModelId;
    private String tarModelNum;
    private String tarModelName;
    private long tarBizModelId;
    private String tarBizModelNum;
    private String tarBizModelName;
    /**
     * 状态
     */
    private String status;

    private long batchId;

    private String errorMessage;

    /**
     * Starts empty rather than null. setMcSchemeBizBeanList replaces it with the list reference it
     * is given.
     */
    private List<McSchemeBizBean> mcSchemeBizBeanList = new ArrayList<>(10);

    public McSchemeRecordBean() {
    }

    /**
     * Builds one record per scheme-target pair. For a scheme with three target rows, building one
     * record per row gives three records that share schemeId and batchId but differ in tenant and
     * target fields. The target row's own id and remark are not copied.
     */
    public McSchemeRecordBean(McSchemeBean mcSchemeBean, McSchemeTarBean mcSchemeTarEntryBean) {
        setSchemeId(mcSchemeBean.getId());
        setTenantId(mcSchemeTarEntryBean.getTenantId());
        setTarModelId(mcSchemeTarEntryBean.getTarModelId());
        setTarModelNum(mcSchemeTarEntryBean.getTarModelNum());
        setTarModelName(mcSchemeTarEntryBean.getTarModelName());
        setTarBizModelId(mcSchemeTarEntryBean.getTarBizModelId());
        setTarBizModelNum(mcSchemeTarEntryBean.getTarBizModelNum());
        setTarBizModelName(mcSchemeTarEntryBean.getTarBizModelName());
        setBatchId(mcSchemeBean.getBatchId());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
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

    public List<McSchemeBizBean> getMcSchemeBizBeanList() {
        return mcSchemeBizBeanList;
    }

    public void setMcSchemeBizBeanList(List<McSchemeBizBean> mcSchemeBizBeanList) {
        this.mcSchemeBizBeanList = mcSchemeBizBeanList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }



}

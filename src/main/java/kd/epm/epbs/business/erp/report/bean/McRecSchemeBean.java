/*
 * Receive-side record of a report scheme, with a status of type McRecSchemeStatusEnum. It keeps
 * its own name, number, model ids, source model ids and tenant info, stored as a JSON string. Two
 * values are derived lazily from that JSON through McRptSchemeWebApiService: the isIscData flag
 * and the resolved CstyTenantInfo. Each is computed on the first call and then kept, so changing
 * tenantInfo afterwards does not refresh either one.
 */
package kd.epm.epbs.business.erp.report.bean;

import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.business.erp.report.openapi.McRptSchemeWebApiService;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;

/**
 * M端报表方案bean
 * 状态枚举：McRecSchemeStatusEnum
 */
public class McRecSchemeBean extends BaseSchemeExecuteRecordBean<McRecSchemeStatusEnum>{
    private String name;
    private String number;
    private Long modelId;
    private Long bizModelId;
    //源方案模型id
    private Long srcModelId;
    //源方案业务模型id
    private Long srcBizModelId;
    //租户信息（json）{租户ID，租户code，账号ID}
    private String tenantInfo;

    /**
     * Boxed on purpose: null means the flag has not been read from tenantInfo yet.
     */
    private Boolean isIscData;

    public Long getSrcModelId() {
        return srcModelId;
    }

    public void setSrcModelId(Long srcModelId) {
        this.srcModelId = srcModelId;
    }

    public Long getSrcBizModelId() {
        return srcBizModelId;
    }

    public void setSrcBizModelId(Long srcBizModelId) {
        this.srcBizModelId = srcBizModelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getTenantInfo() {
        return tenantInfo;
    }

    public void setTenantInfo(String tenantInfo) {
        this.tenantInfo = tenantInfo;
    }
    /**
     * Parses tenantInfo on the first call only, so tenantInfo must already hold JSON by then. A
     * JSON without the "isIscData" key gives false. updateStatusByChild writes true into that key
     * when the notice carries the isIsc flag.
     */
    public boolean isIscData(){
        if (isIscData == null)
            isIscData = McRptSchemeWebApiService.isIscData(getTenantInfo());
        return isIscData;
    }

    /**
     * Cached tenant lookup result, filled by getTenantBean on first use.
     */
    private CstyTenantInfo tenantBean;

    /**
     * Resolves the tenant from the "tenantCode" and "accountId" keys in tenantInfo. The result is
     * the target of sendChildTenant calls.
     */
    public CstyTenantInfo getTenantBean(){
        if (tenantBean == null){
            tenantBean = McRptSchemeWebApiService.getChildTenantInfoJson(getTenantInfo());
        }
        return tenantBean;
    }
}

/*
 * Send-side report scheme, whose detail is the execution record being reported on. It also carries
 * the target model ids, the model names and tenant info. The tenant needed to call the other side
 * is resolved lazily. queryTenantBean takes the first scheme notice whose target model and target
 * business model equal this scheme's modelId and bizModelId. It then looks up the tenant by that
 * notice's tenant code and account id. The result is cached per thread under a key built from both
 * ids, and also on the bean itself.
 */
package kd.epm.epbs.business.erp.report.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;

/**
 * M端报表方案bean
 * 状态枚举：McSchemeRecordStatusEnum
 */
public class McRptSchemeBean extends BaseSchemeBean<McRptSchemeExecuteRecordBean> {

    //目标方案模型id
    private Long targetModelId;
    //目标方案业务模型id
    private Long targetBizModelId;
    //方案所属的方案模型名称
    private ILocaleString modelName;
    //方案所属的方案业务模型名称
    private ILocaleString bizModelName;
    //租户信息（json）
    private String tenantInfo;

    /**
     * JsonIgnore keeps config and tenantBean out of Jackson serialization of the bean.
     */
    @JsonIgnore
    private String config;

    @JsonIgnore
    private CstyTenantInfo tenantBean;

    public Long getTargetModelId() {
        return targetModelId;
    }

    public void setTargetModelId(Long targetModelId) {
        this.targetModelId = targetModelId;
    }

    public Long getTargetBizModelId() {
        return targetBizModelId;
    }

    public void setTargetBizModelId(Long targetBizModelId) {
        this.targetBizModelId = targetBizModelId;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public ILocaleString getModelName() {
        return modelName;
    }

    public void setModelName(ILocaleString modelName) {
        this.modelName = modelName;
    }

    public ILocaleString getBizModelName() {
        return bizModelName;
    }

    public void setBizModelName(ILocaleString bizModelName) {
        this.bizModelName = bizModelName;
    }

    public String getTenantInfo() {
        return tenantInfo;
    }

    public void setTenantInfo(String tenantInfo) {
        this.tenantInfo = tenantInfo;
    }

    /**
     * Looks up the tenant by the inherited modelId and bizModelId, not by targetModelId or
     * targetBizModelId.
     */
    public CstyTenantInfo getTenantBean() {
        if (tenantBean == null){
            tenantBean = queryTenantBean(getModelId(), getBizModelId());
        }
        return tenantBean;
    }
    /**
     * The thread cache key joins both ids; for example, modelId 10 and bizModelId 20 give
     * "csty_rpt10_20". Repeated calls on one thread for the same pair skip the query.
     */
    public static CstyTenantInfo queryTenantBean(Long modelId, Long bizModelId){
        return (CstyTenantInfo) ThreadCache.get("csty_rpt"+modelId+"_"+bizModelId, ()->{
            QFilter qFilter = new QFilter("tarmodel_id", "=", modelId);
            qFilter.and("tarbizmodel", "=", bizModelId);
            // Asks for at most one matching notice and reads element 0, so at least one notice
            // with these target ids is expected to exist.
            McSchemeNoticeBean bean = (McSchemeNoticeBean) McSchemeNoticeService.getInstance().queryList(qFilter, 1).get(0);
            // The account id is concatenated with "" to make a String. A null account id therefore
            // becomes the text "null".
            return CtsyTenantServiceHelper.get(bean.getTenantCode(), bean.getAccountId()+"");
        });
    }
}

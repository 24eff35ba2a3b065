/*
 * Holds a report scheme's identity, its model and business-model ids, an integration batch id, a
 * localized description and a typed execution detail. The static setter fills the common fields of
 * any such bean from a loaded DynamicObject row. It does not touch the batch id or the detail, so
 * those must be set separately.
 */
package kd.epm.epbs.business.erp.report.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.model.bean.BaseBean;

public class BaseSchemeBean<T> extends BaseBean {

    private Long modelId;

    private Long bizModelId;

    //集成接收批次ID
    private Long batchId;
    //报表方案描述
    private ILocaleString description;
    //执行详情
    private T detail;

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

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    /**
     * T is the detail type, for example McRptSchemeExecuteRecordBean when the bean is a
     * McRptSchemeBean.
     */
    public T getDetail() { return detail; }

    public void setDetail(T detail) { this.detail = detail;}

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    /**
     * Reads the row keys "id", "name", "number", "model_id", "description" and "bizmodel_id". The
     * bean's existing batchId and detail are left as they were.
     */
    public static void setter(BaseSchemeBean bean, DynamicObject dy) {
        bean.setId(dy.getLong("id"));
        bean.setName(dy.getLocaleString("name"));
        bean.setNumber(dy.getString("number"));
        bean.setModelId(dy.getLong("model_id"));
        bean.setDescription(dy.getLocaleString("description"));
        bean.setBizModelId(dy.getLong("bizmodel_id"));
    }
}

/*
 * Identifies a model and one business model inside it, and carries the custom and permission
 * filters for a query. The business model bean and the cube are looked up in the model caches on
 * first use and then kept in fields. fieldMapping pairs field numbers with converted table names
 * so that query code can translate in both directions. toEPDMFilter rewrites a whole filter tree
 * through convertFilterNumber, which subclasses can override.
 */
package kd.epm.epbs.business.relation.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class RdComInfo implements Serializable {
    private static final long serialVersionUID = 4085714416344814112L;
    private Long modelId;


    private String bizModelNumber;


    private Long bizModelId;


    /**
     * Excluded from Java and JSON serialization. After deserialization getRelationModelBean looks
     * it up again from the cache.
     */
    @JsonIgnore
    private transient BizModelBean relationModelBean;

    private EPDMFilter customFilter;
    private QFilter permQFilter;


    private String modelCube;

    /**
     * Set only by the number-based constructor here. The id-based constructor leaves it null
     * unless a subclass assigns it, as RdQueryComInfo does.
     */
    protected Map<String, String> fieldMapping = null;

    public RdComInfo(Long modelId, String bizModelNumber) {
        this.modelId = modelId;
        this.bizModelNumber = bizModelNumber;
        // The id is resolved from the number immediately, so an unknown number fails at
        // construction time.
        this.bizModelId = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNumber).getId();
        fieldMapping = new HashMap<>(8);
    }

    /**
     * bizModelNumber stays null, so later lookups depend on the id.
     */
    public RdComInfo(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public String getAppId() {
        // The source app number is lowercased with the English locale, so the result does not
        // depend on the server's default locale.
        return ModelCacheHelper.getModel(modelId).getSrcAppNum().toLowerCase(Locale.ENGLISH);
    }

    public BizModelBean getRelationModelBean() {
        // The id takes precedence over the number. If both are absent, null is returned and the
        // lookup is tried again on the next call.
        if (relationModelBean == null) {
            if (IDUtils.isNotNull(bizModelId)) {
                relationModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(bizModelId);
            } else if (StringUtils.isNotEmpty(bizModelNumber)) {
                relationModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelByNum(bizModelNumber);
            }
        }
        return relationModelBean;
    }

    public Long getDataModelId() {
        BizModelBean relaBean = getRelationModelBean();
        // Returns 0L instead of null when no business model bean resolves.
        return null != relaBean ? relaBean.getDataModelId() : 0L;
    }

    /**
     * 获取字段对象
     */
    public BizModelFieldBean getFieldBean(String fieldNumber) {
        return RelationModelBeanProvider.getRelationFieldBean(getRelationModelBean(), fieldNumber);
    }

    /**
     * 获取字段类型
     */
    public BizModelErDataTypeEnum getFieldType(String fieldNumber) {
        return getFieldType(getFieldBean(fieldNumber));
    }

    public BizModelErDataTypeEnum getFieldType(BizModelFieldBean fieldBean) {
        // Unknown fields yield null, which callers must handle.
        if (null == fieldBean) {
            return null;
        }
        return fieldBean.getDataType();
    }

    /**
     * 自定义筛选
     */
    public void setCustomFilter(EPDMFilter customFilter) {
        this.customFilter = customFilter;
    }

    public EPDMFilter getCustomFilter() {
        return customFilter;
    }

    public EPDMFilter toEPDMFilter(EPDMFilter epf) {
        // Builds a new filter, converting the field at every level. The and and or children are
        // converted recursively and attached in the same roles.
        String field = convertFilterNumber(epf.getField());
        EPDMFilter filter = new EPDMFilter(field, epf.getQcp(), epf.getValue());
        if (null != epf.getAnd() && !epf.getAnd().isEmpty()) {
            for (EPDMFilter f : epf.getAnd()) {
                filter.and(toEPDMFilter(f));
            }
        }
        if (null != epf.getOr() && !epf.getOr().isEmpty()) {
            for (EPDMFilter f : epf.getOr()) {
                filter.or(toEPDMFilter(f));
            }
        }
        return filter;
    }

    /**
     * convertNumber and convertFilterNumber call the same helper, but only convertFilterNumber is
     * overridden (RdQueryComInfo prefixes the cube for joins), so select and filter names can
     * differ.
     */
    public String convertNumber(String number) {
        return BizModelErInitHelper.convertFieldName(number, this);
    }

    public String convertFilterNumber(String number) {
        return BizModelErInitHelper.convertFieldName(number, this);
    }

    public String getModelCube() {
        // Caches the cube after the first lookup. The id is used when present, otherwise the
        // number.
        if (modelCube != null) {
            return modelCube;
        }
        if (bizModelId != null) {
            EpbsModelCache epbsModelCache = (EpbsModelCache) ModelCacheHelper.get(modelId);
            modelCube = epbsModelCache.getBizModelById(bizModelId).getCube();
            return modelCube;
        }
        EpbsModelCache epbsModelCache = (EpbsModelCache) ModelCacheHelper.get(modelId);
        modelCube = epbsModelCache.getBizModelByNum(bizModelNumber).getCube();
        return modelCube;
    }

    public QFilter getPermQFilter() {
        return permQFilter;
    }

    public void setPermQFilter(QFilter permQFilter) {
        this.permQFilter = permQFilter;
    }

    public Map<String, String> getFieldMapping() {
        return fieldMapping;
    }

    public void setFieldMapping(Map<String, String> fieldMapping) {
        this.fieldMapping = fieldMapping;
    }
}

/*
 * Bundles the state one enum import works on: the page cache, the model cache, the model and enum
 * item ids, the cached enum definition with its data type, the chosen operation, and the rows
 * collected for import. The constructor derives the model id, the metadata entity for
 * epbs_enum_val and the enum cache from its arguments, so modelCache must already hold a model.
 * The helper utilities and the level-to-sequence map are built on first request and then reused.
 */
package kd.epm.epbs.business.model.enumman.enumimport.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.epm.epbs.business.model.enumman.enumimport.EnumVoUtils;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.common.enums.model.EnumManDataTypeEnum;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class EnumImportContext {
    private final IPageCache pageCache;
    private final EpbsModelCache modelCache;

    public IPageCache getPageCache() {
        return pageCache;
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    public EpbsEnumCache getEpbsEnumCache() {
        return epbsEnumCache;
    }

    private EpbsEnumCache epbsEnumCache;
    private EnumManDataTypeEnum dataType;

    /**
     * Order matters here: modelId must be set before EpbsEnumCacheHelper.get uses it, and the enum
     * bean must be loaded before its data type is read.
     */
    public EnumImportContext(IPageCache cache, EpbsModelCache modelCache, Long itemId) {
        this.pageCache = cache;
        this.modelCache = modelCache;
        this.itemId = itemId;
        this.modelId = ((ModelBean) modelCache.getModel()).getId();
        this.entityId = modelCache.getMetaDataEntity("epbs_enum_val");
        this.epbsEnumCache = EpbsEnumCacheHelper.get(modelId, itemId);
        this.enumBean = epbsEnumCache.getEnum();
        // The data type is copied once; isTxt and isDate read the enum bean's type directly, so a
        // later setDataType does not change what they return.
        this.dataType = enumBean.getDataType();
    }

    public EnumManDataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(EnumManDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    EnumBean enumBean;

    public EnumBean getEnumBean() {
        return enumBean;
    }

    public void setEnumBean(EnumBean enumBean) {
        this.enumBean = enumBean;
    }

    private String entityId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    private Long modelId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    private Long itemId;

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    private EnumVoUtils voUtils = null;

    public EnumVoUtils getVoUtils() {
        // Created on first call and shared by every later caller; it is given this context.
        if (this.voUtils == null) {
            this.voUtils = new EnumVoUtils(this);
        }
        return voUtils;
    }

    private MemberOperEnum operation = MemberOperEnum.ADD;

    public void setOperationType(MemberOperEnum operation) {
        this.operation = operation;
    }

    public MemberOperEnum getOperationType() {
        // Falls back to ADD when null was set, so callers never receive null.
        if (this.operation == null) {
            operation = MemberOperEnum.ADD;
        }
        return operation;
    }

    /**
     * Returned directly rather than copied, so callers add the imported rows to this list in
     * place.
     */
    private List<EnumVO> enumExcelList = new ArrayList<>(10);

    public List<EnumVO> getEnumExcelList() {
        return enumExcelList;
    }

    public boolean isTxt() {
        return (enumBean.getDataType() == EnumManDataTypeEnum.TXT);
    }

    public boolean isDate() {
        return (enumBean.getDataType() == EnumManDataTypeEnum.DATETP);
    }

    public String getEnumItemName() {
        return enumBean.getNameString();
    }

    private Map<Integer, Long> dseqMap = null;

    public Map<Integer, Long> getDseqMap() {
        // Built only once, so values added to the enum bean afterwards are not reflected.
        // computeIfAbsent keeps the first sequence met for each level, which depends on the value
        // map's iteration order. Example: if values arrive as (level 1, seq 5), (level 1, seq 7),
        // (level 2, seq 3), the map becomes {1=5, 2=3}.
        if (this.dseqMap == null) {
            this.dseqMap = new HashMap<Integer, Long>(16);
            for (EnumValueBean enumValueBean : this.getEnumBean().getEnumValueBeanMap().values()) {
                dseqMap.computeIfAbsent(enumValueBean.getLevel(), k -> enumValueBean.getSeq());
            }
        }

        return this.dseqMap;
    }
}

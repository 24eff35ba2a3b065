/*
 * A serializable description of one field of a combined model: the data model it comes from, its
 * number and localized name, a database type and size, and required and unique flags.
 * UnionBizModelFormUtil.initDataModelFields may rename the number and attach a
 * BizModelFieldInfoBean when the field matches a business model field, and
 * getUnionBizModelFieldList filters fields on that info. beanToDynamicObject turns the bean into a
 * new epbs_relationmodelentity record for the model cache's metadata.
 */
package kd.epm.epbs.business.model.bizmodel.combination;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;
import kd.epm.epbs.common.model.bean.IUnionBizModelField;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.GlobalIdUtil;

public class UnionBizModelField implements IUnionBizModelField, Serializable {

    private static final long serialVersionUID = 602264923264425415L;
    private long dataModelId;
    private String number;
    private ILocaleString name;
    /**
     * When only the three-argument constructor is used, a field defaults to VARCHAR with size 50
     * and is not required.
     */
    private String dbDataType = DbFieldDateTypeEnum.VARCHAR.getNumber();
    private int fieldSize = 50;
    /**
     * This is a boxed Boolean, so setMustInput can store null, and beanToDynamicObject copies
     * whatever is stored into "ismustinput".
     */
    private Boolean isMustInput = false;
    private boolean isUnique;
    /**
     * This stays null until initDataModelFields matches the field to a business model field;
     * getUnionBizModelFieldList counts a null value as a new field.
     */
    private BizModelFieldInfoBean bizModelFieldInfo;

    public UnionBizModelField() {

    }

    public UnionBizModelField(long dataModelId, String number, ILocaleString name) {
        this.dataModelId = dataModelId;
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getDbDataType() {
        return dbDataType;
    }

    public void setDbDataType(String dbDataType) {
        this.dbDataType = dbDataType;
    }

    public int getFieldSize() {
        return fieldSize;
    }

    public void setFieldSize(int fieldSize) {
        this.fieldSize = fieldSize;
    }

    public Boolean getMustInput() {
        return isMustInput;
    }

    public void setMustInput(Boolean mustInput) {
        isMustInput = mustInput;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public void setUnique(boolean unique) {
        isUnique = unique;
    }

    public long getDataModelId() {
        return dataModelId;
    }

    public void setDataModelId(long dataModelId) {
        this.dataModelId = dataModelId;
    }

    public BizModelFieldInfoBean getBizModelFieldInfo() {
        return bizModelFieldInfo;
    }

    public void setBizModelFieldInfo(BizModelFieldInfoBean bizModelFieldInfo) {
        this.bizModelFieldInfo = bizModelFieldInfo;
    }

    /**
     * Each call draws a fresh global id, so calling it twice on the same bean yields two records
     * with different ids.
     */
    public DynamicObject beanToDynamicObject(EpbsModelCache modelCache) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(modelCache.getMetaDataEntity("epbs_relationmodelentity"));
        dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
        dynamicObject.set("number", getNumber());
        dynamicObject.set("name", getName());
        dynamicObject.set("type", RelationTypeEnum.NOTHING.getType());
        String dbDataType = getDbDataType();
        //长整型和整型按字符串保存
        BizModelErDataTypeEnum byDbFieldDateTypeEnum = BizModelErDataTypeEnum.getByDbFieldDateTypeEnum(dbDataType);
        // For example, a field whose dbDataType maps to LONG is written with STRING's code in
        // "datatye", while a type that maps to something other than LONG or INTEGER keeps its own
        // code.
        if (byDbFieldDateTypeEnum == BizModelErDataTypeEnum.LONG || byDbFieldDateTypeEnum == BizModelErDataTypeEnum.INTEGER) {
            byDbFieldDateTypeEnum = BizModelErDataTypeEnum.STRING;
        }
        dynamicObject.set("datatye", byDbFieldDateTypeEnum.getCode());
        dynamicObject.set("ismustinput", getMustInput());
        // The create type is NEW_FIELD and the field is never a metric here, even when
        // bizModelFieldInfo links the field to an existing business model field.
        dynamicObject.set("createtype", BizModelCreateTypeEnum.NEW_FIELD.getValue());
        dynamicObject.set("fieldSize", getFieldSize());
        dynamicObject.set("ismetric", false);
        dynamicObject.set("mddimtype", MDDimTypeEnum.EXDEND.getType());//扩展维度
        return dynamicObject;
    }

}

/*
 * Carries the settings of one base data grid between callers. These cover which entity and fields
 * to query and order by, the owning object and catalog, and per-column lists such as required,
 * locked and key fields. They also hold value conversions and a filter. The class has no logic of
 * its own: fields are set and read through plain accessors, and many are also public, so callers
 * may use either way.
 */
package kd.epm.epbs.business.bd.manage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.enums.BaseDataTypeEnum;

/**
 * 自定义参数类
 */
public class ModelEntryGrid {
	/**
	 * String fields start as empty strings and the ids as 0, so an unfilled grid reads as blank
	 * values rather than null. strategy, changeCacheName, filterStr and the field-option members
	 * start as null.
	 */
	public String name = ""; //模板名称
    public String entityName = ""; //实体名称
    public String selectFields = "";   //查询字段
    /**
     * orderBys, strategy and orgfield have package access, so outside this package they can only
     * be reached through their accessors.
     */
    String orderBys = "";    //排序字段
    public String customSelectFields = "";  //自定义查询字段
    public Long objectId = 0L; //基础资料对象Id
    public Long catalogId = 0L; //基础资料目录Id;
    String strategy;//策略
    /**
     * A primitive long, so it defaults to 0 and can never be null, unlike objectId and catalogId.
     */
    long orgfield;

    public String number = "";
    /**
     * The lists are raw, untyped ArrayLists; the element type is up to whoever fills them.
     */
    public List mustinputList = new ArrayList(); //必录
    public List lockList = new ArrayList();   //锁定
    public List isprimarykeyList = new ArrayList();
    public String changeCacheName;
    /**
     * Each string key maps to an inner string-to-string map; the outer map starts empty, not null.
     */
    public Map<String, HashMap<String, String>> conversionMap = new HashMap<>();
    public List showFields = new ArrayList();
    /**
     * filterStr is private, so unlike most fields it can only be reached through getFilterStr and
     * setFilterStr.
     */
    private String filterStr;//过滤条件
    public String isNumberField;//是否显示编码字段
    public String isNameField;//是否显示名称字段

    public BaseDataTypeEnum numberFieldType;//编码字段类型
    public BaseDataTypeEnum nameFieldType;//名称字段类型
    public boolean isF7 = false;

    public ModelEntryGrid() {
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }



	public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public String getCustomSelectFields() {
        return customSelectFields;
    }

    public void setCustomSelectFields(String customSelectFields) {
        this.customSelectFields = customSelectFields;
    }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The list getters return the stored list itself, so adding to a returned list changes this
     * grid. The setters replace it with the caller's own instance.
     */
    public List getMustinputList() {
        return mustinputList;
    }

    public void setMustinputList(List mustinputList) {
        this.mustinputList = mustinputList;
    }

    public List getLockList() {
        return lockList;
    }

    public void setLockList(List lockList) {
        this.lockList = lockList;
    }

    public List getIsprimarykeyList() {
        return isprimarykeyList;
    }

    public void setIsprimarykeyList(List isprimarykeyList) {
        this.isprimarykeyList = isprimarykeyList;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public Long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(Long catalogId) {
        this.catalogId = catalogId;
    }

    public String getChangeCacheName() {
        return changeCacheName;
    }

    public void setChangeCacheName(String changeCacheName) {
        this.changeCacheName = changeCacheName;
    }

    public Map<String, HashMap<String, String>> getConversionMap() {
        return conversionMap;
    }

    /**
     * Passing null replaces the empty default, after which getConversionMap returns null.
     */
    public void setConversionMap(Map<String, HashMap<String, String>> conversionMap) {
        this.conversionMap = conversionMap;
    }

    public List getShowFields() {
        return showFields;
    }

    public void setShowFields(List showFields) {
        this.showFields = showFields;
    }

    public String getFilterStr() {
        return filterStr;
    }

    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
    }

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public long getOrgfield() {
		return orgfield;
	}

	public void setOrgfield(long orgfield) {
		this.orgfield = orgfield;
	}

    public String getIsNumberField() {
        return isNumberField;
    }

    public void setIsNumberField(String isNumberField) {
        this.isNumberField = isNumberField;
    }

    public String getIsNameField() {
        return isNameField;
    }

    public void setIsNameField(String isNameField) {
        this.isNameField = isNameField;
    }

    /**
     * The boolean accessors follow bean naming, isF7 and setF7, for the field isF7.
     */
    public boolean isF7() {
        return isF7;
    }

    public void setF7(boolean f7) {
        isF7 = f7;
    }

    public BaseDataTypeEnum getNumberFieldType() {
        return numberFieldType;
    }

    public void setNumberFieldType(BaseDataTypeEnum numberFieldType) {
        this.numberFieldType = numberFieldType;
    }

    public BaseDataTypeEnum getNameFieldType() {
        return nameFieldType;
    }

    public void setNameFieldType(BaseDataTypeEnum nameFieldType) {
        this.nameFieldType = nameFieldType;
    }
}

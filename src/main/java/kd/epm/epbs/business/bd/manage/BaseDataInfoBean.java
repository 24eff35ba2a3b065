/*
 * Serializable description of one base data object: its id, number and name, the entity holding
 * its rows, its type, and the source fields that serve as number, name, parent and referenced
 * parent. It also holds a map from source field to display number and name. Only
 * getSrcRefParentField does any work: when no field is set, it looks up the primary key name in
 * the entity's metadata and keeps it.
 */
package kd.epm.epbs.business.bd.manage;

import java.io.Serializable;
import java.util.Map;

import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.util.Pair;

public class BaseDataInfoBean implements Serializable {
    private static final long serialVersionUID = 3809468030304203308L;
    private long objectId; // 基础资料主表ID
    private String number; // 编码
    private String name; // 名称
    private String entityName; // 结构的实体标识
    private String srcNumberField; // 编码字段的源字段
    private String srcNameField; // 名称字段的源字段
    private String srcParentField; // 父级节点字段的源字段
    private String srcRefParentField; // 引用字段的源字段
    private String baseDataType; // 基础资料类型
    private Map<String, Pair<String, String>> srcField2DisplayNumberAndName;//源字段对应的显示编码、名称

    /**
     * Leaves number, name, the referenced-parent field and the display map null until their
     * setters are called.
     */
    public BaseDataInfoBean(long objectId, String entityName, String srcNumberField, String srcNameField, String srcParentField, String baseDataType) {
        this.objectId = objectId;
        this.entityName = entityName;
        this.srcNumberField = srcNumberField;
        this.srcNameField = srcNameField;
        this.srcParentField = srcParentField;
        this.baseDataType = baseDataType;
    }

    /**
     * The map reference is stored as given, so later changes by the caller show through this bean.
     */
    public BaseDataInfoBean(long objectId, String entityName, String srcNumberField, String srcNameField, String srcParentField, String baseDataType, Map<String, Pair<String, String>> srcField2DisplayNumberAndName) {
        this.objectId = objectId;
        this.entityName = entityName;
        this.srcNumberField = srcNumberField;
        this.srcNameField = srcNameField;
        this.srcParentField = srcParentField;
        this.baseDataType = baseDataType;
        this.srcField2DisplayNumberAndName = srcField2DisplayNumberAndName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSrcNumberField() {
        return srcNumberField;
    }

    public void setSrcNumberField(String srcNumberField) {
        this.srcNumberField = srcNumberField;
    }

    public String getSrcNameField() {
        return srcNameField;
    }

    public void setSrcNameField(String srcNameField) {
        this.srcNameField = srcNameField;
    }

    public String getSrcParentField() {
        return srcParentField;
    }

    public void setSrcParentField(String srcParentField) {
        this.srcParentField = srcParentField;
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    /**
     * Falls back lazily to the primary key name of the metadata type for getEntityName(), so
     * entityName must name a known entity the first time this is read with no value set. The
     * result is stored, and later reads skip the lookup.
     */
    public String getSrcRefParentField() {
        if(srcRefParentField == null){
            srcRefParentField = MetadataServiceHelper.getDataEntityType(getEntityName()).getPrimaryKey().getName();
        }
        return srcRefParentField;
    }

    /**
     * Null is allowed; the next read then recomputes the primary key fallback.
     */
    public void setSrcRefParentField(String srcRefParentField) {
        this.srcRefParentField = srcRefParentField;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Pair<String, String>> getSrcField2DisplayNumberAndName() {
        return srcField2DisplayNumberAndName;
    }

    public void setSrcField2DisplayNumberAndName(Map<String, Pair<String, String>> srcField2DisplayNumberAndName) {
        this.srcField2DisplayNumberAndName = srcField2DisplayNumberAndName;
    }
}

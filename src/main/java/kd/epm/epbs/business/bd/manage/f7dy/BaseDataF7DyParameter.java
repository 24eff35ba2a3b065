/*
 * Holds the settings for the dynamic-field variant of the selection dialog. In place of a bare
 * object id it keeps a BaseDataInfoBean, which BaseDataServiceHelper loads when setObjectId is
 * called, plus an optional FieldF7DyInfo describing one field. NewBaseDataF7DyUtils calls check(),
 * takes the object id from the bean for the page id, serializes the whole bean to JSON and opens
 * getBaseDataF7FormId. getEntityName and getNumberField resolve which entity and number field
 * apply, the latter querying epbs_basedataobject when field info is present.
 */
package kd.epm.epbs.business.bd.manage.f7dy;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.BaseDataInfoBean;
import kd.epm.epbs.business.bd.manage.BaseDataServiceHelper;
import kd.epm.epbs.business.bd.manage.f7dy.entity.FieldF7DyInfo;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;
import kd.epm.epbs.common.util.IDUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 主数据弹框参数
 */
public class BaseDataF7DyParameter implements Serializable {

    protected static final Log log = LogFactory.getLog(BaseDataF7DyParameter.class);

    private static final long serialVersionUID = 1L;

    /**
     * 弹框类型
     */
    private BaseDataF7TypeEnum type = BaseDataF7TypeEnum.CATALOG;

    public BaseDataF7TypeEnum getType() {
        return type;
    }

    /**
     * 设置弹框类型，为空时保持原值
     *
     * @param type
     */
    @Deprecated
    public void setType(BaseDataF7TypeEnum type) {
        // A null argument is ignored, so the CATALOG default or the last non-null type stays.
        if (type != null) {
            this.type = type;
        }
    }

    /**
     * 主数据信息
     */
    private BaseDataInfoBean baseDataInfo;


    @JsonIgnore
    public void setObjectId(long objectId) {
        // Replaces baseDataInfo with what BaseDataServiceHelper returns for the id, overwriting
        // any bean given to setBaseDataInfo; whichever of the two is called last wins.
        this.baseDataInfo = BaseDataServiceHelper.getBaseDataInfo(objectId);
    }
    public BaseDataInfoBean getBaseDataInfo() {
        return baseDataInfo;
    }

    public void setBaseDataInfo(BaseDataInfoBean baseDataInfo) {
        this.baseDataInfo = baseDataInfo;
    }

    /**
     * 是否必须选择一条记录
     */
    private boolean mustSelected = true;

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    /**
     * 是否显示停用的基础资料
     */
    private boolean showDisable = true;

    public void setShowDisable(boolean showDisable) {
        this.showDisable = showDisable;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    /**
     * 维度类型是否包含子
     */
    private boolean includeChildren = true;

    public void setIncludeChildren(boolean includeChildren) {
        this.includeChildren = includeChildren;
    }

    public boolean isIncludeChildren() {
        return includeChildren;
    }

    /**
     * 是否多选
     */
    private boolean multiSelect = true;

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * 已选中的ids
     */
    protected Set<Long> selectIds = null;
    /**
     * 自定义字段基础资料扩展信息
     */
    private FieldF7DyInfo fieldF7DyInfo;


    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds;
    }

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    @JsonIgnore
    public void setSelectId(Long selectId) {
        // An id flagged by IDUtils.isNull leaves the earlier selection unchanged; otherwise the
        // selection becomes an immutable one-element set.
        if (IDUtils.isNull(selectId)) {
            return;
        }
        setSelectIds(Collections.singleton(selectId));
    }

    /**
     * 参数检查
     */
    public void check() {
        // Type is tested for null before its code is read. After that, the DATABASE type requires
        // baseDataInfo, which stays null until setObjectId or setBaseDataInfo supplies one.
        if (type == null) {
            throw new KDBizException(ResManager.loadKDString("弹框类型不能为空。", "BaseDataF7Parameter_1",
                    "epm-epbs-business", new Object[0]));
        }
        if (type.getCode().equals(BaseDataF7TypeEnum.DATABASE.getCode())) {
            // 维度类型-存在基础资料类型的实体
            if (baseDataInfo == null) {
                throw new KDBizException(ResManager.loadKDString("基础资料实体id不能为空。", "BaseDataF7Parameter_2",
                        "epm-epbs-business", new Object[0]));
            }
        }
    }

    /**
     * 已选中的行
     */
    @JsonIgnore
    public ListSelectedRowCollection selectedListRows() {
        // Builds a new collection on each call, with one ListSelectedRow per id; a null or empty
        // selection yields an empty collection, never null.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Set<Long> _selectIds = this.getSelectIds();
        if (CollectionUtils.isNotEmpty(_selectIds)) {
            _selectIds.forEach(c -> {
                ListSelectedRow row = new ListSelectedRow(c);
                rows.add(row);
            });
        }
        return rows;
    }

    /**
     * 取界面标识
     *
     * @return
     */
    public String getBaseDataF7FormId() {
        // The only form this variant opens, whatever the type.
        return "epbs_basedata_dy_f7";
    }

    public FieldF7DyInfo getFieldF7DyInfo() {
        return fieldF7DyInfo;
    }

    public void setFieldF7DyInfo(FieldF7DyInfo fieldF7DyInfo) {
        this.fieldF7DyInfo = fieldF7DyInfo;
    }

    /**
     * Custom fields always use epbs_basedata; otherwise, including when fieldF7DyInfo is null, the
     * entity name comes from baseDataInfo.
     */
    public String getEntityName(){
        if(fieldF7DyInfo != null && fieldF7DyInfo.getIsCustom()){
            return "epbs_basedata";
        }
        return this.getBaseDataInfo().getEntityName();
    }

    /**
     * Without field info, the source number field of baseDataInfo is returned. With it, the field
     * is looked up on the epbs_basedataobject row whose id is baseDataInfo's object id, and null
     * is returned when no entry matches.
     */
    public String getNumberField(){
        if(fieldF7DyInfo != null){
            QFilter qFilter = new QFilter("id", "=", baseDataInfo.getObjectId());
            // Custom fields are matched by cnumber in centryentity and mapped by position; the
            // stored seq is one-based, so seq 1 yields "field0" and seq 3 yields "field2".
            if(this.fieldF7DyInfo.getIsCustom()){
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("epbs_basedataobject", "centryentity.seq",
                        qFilter.and("centryentity.cnumber", "=", this.fieldF7DyInfo.getFieldNumber())
                                .toArray());
                if(dynamicObject != null){
                    return "field" + (dynamicObject.getInt("centryentity.seq")-1);
                }
            } else {
                // Standard fields are matched by znumber in entryentity, and the stored
                // sourcenumber is returned as is.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("epbs_basedataobject", "entryentity.sourcenumber",
                        qFilter.and("entryentity.znumber", "=", this.fieldF7DyInfo.getFieldNumber())
                                .toArray());
                if(dynamicObject != null){
                    return dynamicObject.getString("entryentity.sourcenumber");
                }
            }
            return null;
        }
        return this.getBaseDataInfo().getSrcNumberField();
    }
}

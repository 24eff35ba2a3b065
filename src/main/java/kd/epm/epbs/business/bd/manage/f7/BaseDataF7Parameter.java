/*
 * Holds the settings for a modal selection dialog: dialog type, target object id, display flags
 * and preselected ids. NewBaseDataF7Utils calls check() first, then serializes the bean to JSON as
 * a custom form parameter and picks the form id by type. selectedListRows turns the stored ids
 * into list rows for preselection. The type defaults to CATALOG and every boolean flag defaults to
 * true, so a caller only sets what differs.
 */
package kd.epm.epbs.business.bd.manage.f7;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.enums.BaseDataF7TypeEnum;
import kd.epm.epbs.common.util.IDUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 主数据弹框参数
 */
public class BaseDataF7Parameter implements Serializable {

    protected static final Log log = LogFactory.getLog(BaseDataF7Parameter.class);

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
        // A null argument is ignored, so through this setter type keeps its CATALOG default or the
        // last non-null value, and check() reads type.getCode() without a null test.
        if (type != null) {
            this.type = type;
        }
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    /**
     * 主数据对象id
     */
    private long objectId;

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
     * The given set is stored by reference; setSelectId replaces it rather than adding to it.
     */
    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds;
    }

    public Set<Long> getSelectIds() {
        return selectIds;
    }

    @JsonIgnore
    public void setSelectId(Long selectId) {
        // When IDUtils.isNull flags the id, the method returns early and any earlier selection
        // stays.
        if (IDUtils.isNull(selectId)) {
            return;
        }
        // Collections.singleton is immutable, so later changes to the selection must go through
        // setSelectIds with a new set.
        setSelectIds(Collections.singleton(selectId));
    }

    /**
     * 参数检查
     */
    public void check() {
        // Only the DATABASE type needs an object id; an objectId of 0 (the long default when
        // setObjectId was never called) raises a KDBizException, while other types pass with any
        // id.
        if (type.getCode().equals(BaseDataF7TypeEnum.DATABASE.getCode())) {
            // 维度类型-存在基础资料类型的实体
            if (objectId == 0) {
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
        // Builds a new collection on each call, with one ListSelectedRow per id in the set's
        // iteration order; a null or empty set yields an empty collection, never null.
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
     * Form opened for every type other than DATABASE, as chosen by BaseataF7.getShowFormId.
     */
    public String getF7FormId() {
        return "epbs_baseobjectf7";
    }

    /**
     * 取界面标识
     *
     * @return
     */
    @Deprecated
    public String getBaseDataF7FormId() {
        // Form opened for the DATABASE type.
        return "epbs_basedataf7";
    }
    
}

/*
 * Serializable settings for the data model selection list. It holds the model id and datamodel id,
 * the must-select and multi-select flags, and the ids to preselect. check() throws a
 * KDBizException when either id is reported unset by IDUtils.isNull, and it is called before the
 * list opens. selectedListRows turns the preselected ids into list rows for the opened list.
 * setSelectId and selectedListRows carry Jackson's @JsonIgnore.
 */
package kd.epm.epbs.business.importscheme.f7;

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
import kd.epm.epbs.common.util.IDUtils;

import org.apache.commons.collections.CollectionUtils;

public class DataModelF7Parameter implements Serializable {

    protected static final Log log = LogFactory.getLog(DataModelF7Parameter.class);

    private static final long serialVersionUID = 1L;

    // modelId
    private long modelId;

    private long datamodelId;

    public long getModelId() {
        return this.modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getDatamodelId() {
        return datamodelId;
    }

    public void setDatamodelId(long datamodelId) {
        this.datamodelId = datamodelId;
    }

    // 至少必须选择一项
    private boolean mustSelected = true;

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public boolean isMustSelected() {
        return this.mustSelected;
    }

    // 是否可以多选
    private boolean multiSelect = true;

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return this.multiSelect;
    }

    // 需要默认选中的id
    protected Set<Long> selectIds = null;

    public void setSelectIds(Set<Long> selectIds) {
        this.selectIds = selectIds;
    }

    public Set<Long> getSelectIds() {
        return this.selectIds;
    }

    @JsonIgnore
    public void setSelectId(Long selectId) {
        // A null id leaves the current selection unchanged.
        if (IDUtils.isNull(selectId)) {
            return;
        }
        // Replaces any earlier set with an immutable single-element set, so adding to the set
        // later through getSelectIds fails.
        setSelectIds(Collections.singleton(selectId));
    }

    public void check() {
        // The model id is checked first, so when both ids are unset only the model message is
        // thrown.
        if (IDUtils.isNull(this.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空", "AbstractMemberF7Parameter_1", "epm-epbs-common", new Object[0]));
        }
        if (IDUtils.isNull(this.getDatamodelId())) {
            throw new KDBizException(ResManager.loadKDString("业务模型不能为空", "DataModelF7Parameter_1", "epm-epbs-common", new Object[0]));
        }
    }

    @JsonIgnore
    public ListSelectedRowCollection selectedListRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Set<Long> _selectIds = this.getSelectIds();
        // A null or empty set yields an empty collection, never null.
        if (CollectionUtils.isNotEmpty(_selectIds)) {
            _selectIds.forEach(c -> {
                ListSelectedRow row = new ListSelectedRow(c);
                rows.add(row);
            });
        }
        return rows;
    }

    public String getF7FormId() {
        // Used by DataModelF7.getShowFormId as the form to open.
        return "epbs_dm_listf7";
    }

}

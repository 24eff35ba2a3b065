package kd.epm.epbs.common.member.f7;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.member.f7.tree.BaseCusPropertyTreeBuilder;
import kd.epm.epbs.common.member.f7.tree.BaseDynamicTreeBuilder;
import kd.epm.epbs.common.member.f7.tree.BaseVarTreeBuilder;
import kd.epm.epbs.common.tree.ShowTypeEnum;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * Parameters of the member picker (F7) of one dimension of a model: what it shows, what is
 * selected, and the filters and tree builders the picker uses. The calling application
 * subclasses it; the object is serialized to JSON and passed to the picker form.
 */
public abstract class AbstractMemberF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    protected static final Log log = LogFactory.getLog(AbstractMemberF7Parameter.class);

    private Long modelId;

    private Long dimensionId;

    private String dimensionNumber;

    private Long viewId;

    /**
     * The fields queried for each member; empty for the picker's default.
     */
    private String fields;

    protected String orderBy;

    /**
     * Members the picker may offer, by member id, with the range (a RangeEnum index) of each.
     */
    private Map<Long, Integer> selectRange;

    /**
     * The ids of the only members the picker may offer.
     */
    private Set<Long> selectRangeIds;

    private List<SelectedData> selectedMembers;

    private List<Long> viewFilterList;

    /**
     * 1: the selected members are marked in the tree.
     */
    private int functionType;

    private ShowTypeEnum showType = ShowTypeEnum.NUMBER_NAME;

    private boolean showNotEnable;

    private boolean showDisable;

    private boolean isFloat;

    private boolean showCustomProperty;

    private boolean showVarOffset;

    public AbstractMemberF7Parameter() {
    }

    public AbstractMemberF7Parameter(Long modelId, Long dimensionId) {
        this.modelId = modelId;
        initBaseParam(modelId, getDimension(dimensionId));
    }

    public AbstractMemberF7Parameter(Long modelId, String dimensionNumber) {
        this.modelId = modelId;
        initBaseParam(modelId, getDimension(modelId, dimensionNumber));
    }

    public AbstractMemberF7Parameter(Long modelId, DynamicObject dimension) {
        initBaseParam(modelId, dimension);
    }

    /**
     * Takes the model and the dimension (a row with id and number) the picker shows.
     */
    protected void initBaseParam(Long modelId, DynamicObject dimension) {
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度不存在。", "AbstractMemberF7Parameter_2", "epm-epbs-common"));
        }
        this.modelId = modelId;
        this.dimensionId = dimension.getLong("id");
        this.dimensionNumber = dimension.getString("number");
    }

    /**
     * The dimension row with this number in the model.
     */
    protected abstract DynamicObject getDimension(Long modelId, String dimensionNumber);

    /**
     * The dimension row with this id.
     */
    protected abstract DynamicObject getDimension(Long dimensionId);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public Map<Long, Integer> getSelectRange() {
        return selectRange;
    }

    public void setSelectRange(Map<Long, Integer> selectRange) {
        this.selectRange = selectRange;
    }

    public Set<Long> getSelectRangeIds() {
        return selectRangeIds;
    }

    public void setSelectRangeIds(Set<Long> selectRangeIds) {
        this.selectRangeIds = selectRangeIds;
    }

    public List<SelectedData> getSelectedMembers() {
        return selectedMembers;
    }

    public void setSelectedMembers(List<SelectedData> selectedMembers) {
        this.selectedMembers = selectedMembers;
    }

    public List<Long> getViewFilterList() {
        return viewFilterList;
    }

    public void setViewFilterList(List<Long> viewFilterList) {
        this.viewFilterList = viewFilterList;
    }

    public int getFunctionType() {
        return functionType;
    }

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public ShowTypeEnum getShowType() {
        return showType;
    }

    public void setShowType(ShowTypeEnum showType) {
        this.showType = showType;
    }

    public boolean isShowNotEnable() {
        return showNotEnable;
    }

    public void setShowNotEnable(boolean showNotEnable) {
        this.showNotEnable = showNotEnable;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    public void setShowDisable(boolean showDisable) {
        this.showDisable = showDisable;
    }

    public boolean isFloat() {
        return isFloat;
    }

    public void setFloat(boolean isFloat) {
        this.isFloat = isFloat;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public void setShowVarOffset(boolean showVarOffset) {
        this.showVarOffset = showVarOffset;
    }

    /**
     * Whether the picker offers variables with an offset (e.g. the current period minus one).
     */
    public boolean canShowVarOffset() {
        return showVarOffset;
    }

    public QFilter getModelFilter() {
        return new QFilter("model", "=", modelId);
    }

    public String pkField() {
        return "id";
    }

    /**
     * The ids of the members the user may see, or null when all may be seen.
     */
    protected Set<Long> loadPermission() {
        return null;
    }

    /**
     * The filter of the members the chosen ranges give, or null when no range is chosen.
     */
    protected QFilter getSelectRangeFilter() {
        return null;
    }

    /**
     * The filters of the members the picker shows: those of {@link #$filters(boolean)}, the
     * chosen ranges and the user's permission.
     */
    public QFBuilder filters(boolean isBuildTree) {
        QFBuilder builder = $filters(isBuildTree);
        QFilter selectRangeFilter = getSelectRangeFilter();
        if (selectRangeFilter != null) {
            builder.add(selectRangeFilter);
        }
        Set<Long> permIds = loadPermission();
        if (permIds != null) {
            builder.add(pkField(), "in", permIds);
        }
        return builder;
    }

    /**
     * The members of the dimension in the model, enabled ones only unless disabled ones are to
     * be shown, within the given ids.
     */
    protected QFBuilder $filters(boolean isBuildTree) {
        QFBuilder builder = new QFBuilder();
        builder.add(getModelFilter());
        builder.add("dimension", "=", dimensionId);
        if (!isShowNotEnable()) {
            builder.add("enable", "=", "1");
        }
        if (isShowDisable()) {
            builder.remove("enable");
        }
        if (getSelectRangeIds() != null) {
            builder.add(pkField(), "in", getSelectRangeIds());
        }
        return builder;
    }

    public abstract boolean isView();

    public abstract String getF7FormId();

    public abstract String getF8FormId();

    /**
     * The fields queried for each member.
     */
    public abstract String fields();

    public abstract String getOrderBy();

    public abstract BaseCusPropertyTreeBuilder getCustomPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter);

    public abstract BaseVarTreeBuilder getVarTreeBuilder(AbstractMemberF7Parameter f7Parameter);

    public abstract BaseDynamicTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter);

    /**
     * The rows the picker's list shows selected.
     */
    public abstract ListSelectedRowCollection selectedListRows();
}

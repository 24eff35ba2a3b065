package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.enums.model.PeriodTypeEnum;

/**
 * A view of a dimension (epbs_struct_view): one tree of its members. Views are kept in view
 * groups; a consolidation view of an entity dimension is linked to the entity views that the
 * internal company dimension refers to.
 */
public class ViewBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private final long dimensionId;

    private final long groupId;

    private boolean group;

    private boolean defaultView;

    private boolean consolidation;

    private long entityDimensionId;

    private long icRefEntityViewGp;

    private String periodType;

    public ViewBean(long id, String number, long dimensionId, long groupId) {
        super(id, number);
        this.dimensionId = dimensionId;
        this.groupId = groupId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    /**
     * The view group the view is in; a group is its own group.
     */
    public long getGroupId() {
        return groupId;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isDefault() {
        return defaultView;
    }

    public void setDefault(boolean defaultView) {
        this.defaultView = defaultView;
    }

    public void setConsolidation(boolean consolidation) {
        this.consolidation = consolidation;
    }

    /**
     * Whether consolidation is switched on for the view group (epbs_struct_view.isconsolidation).
     */
    public boolean isConsolidation() {
        return consolidation;
    }

    /**
     * The entity dimension a view of an internal company, From or Route dimension follows.
     */
    public long getEntityDimensionId() {
        return entityDimensionId;
    }

    public void setEntityDimensionId(long entityDimensionId) {
        this.entityDimensionId = entityDimensionId;
    }

    public long getIcRefEntityDim() {
        return entityDimensionId;
    }

    /**
     * The entity view group the view follows.
     */
    public long getIcRefEntityViewGp() {
        return icRefEntityViewGp;
    }

    public void setIcRefEntityViewGp(long icRefEntityViewGp) {
        this.icRefEntityViewGp = icRefEntityViewGp;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    /**
     * The kind of periods of a period view, stored as the constant's name; null when not set.
     */
    public PeriodTypeEnum getPeriodTypeEnum() {
        for (PeriodTypeEnum periodTypeEnum : PeriodTypeEnum.values()) {
            if (periodTypeEnum.name().equals(periodType)) {
                return periodTypeEnum;
            }
        }
        return null;
    }
}

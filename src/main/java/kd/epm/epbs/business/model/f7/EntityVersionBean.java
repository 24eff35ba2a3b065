/*
 * Serializable holder for three dimension/member id pairs (year, period and scene), which
 * MemberF7Parameter stores as its dimension-table time setting. Each pair keeps a dimension id
 * together with the chosen member id of that dimension.
 */
package kd.epm.epbs.business.model.f7;

import java.io.Serializable;

public class EntityVersionBean implements Serializable {

    /**
     * A fixed serial id lets Java deserialize instances written before, as long as the fields keep
     * matching.
     */
    private static final long serialVersionUID = -1946738889608929848L;

    private long yearDimId;

    private long yearMemberId;

    private long periodDimId;

    private long periodMemberId;

    private long sceneDimId;

    private long sceneMemberId;

    /**
     * Leaves every id at the long default of 0; values can be filled in later through the setters.
     */
    public EntityVersionBean() {
    }

    /**
     * Sets only year and period, so both scene ids stay at 0.
     */
    public EntityVersionBean(long yearDimId, long yearMemberId, long periodDimId, long periodMemberId) {
        this.yearDimId = yearDimId;
        this.yearMemberId = yearMemberId;
        this.periodDimId = periodDimId;
        this.periodMemberId = periodMemberId;
    }

    /**
     * Sets all three pairs at once, in year, period, scene order.
     */
    public EntityVersionBean(long yearDimId, long yearMemberId, long periodDimId, long periodMemberId,
                             long sceneDimId, long sceneMemberId) {
        this.yearDimId = yearDimId;
        this.yearMemberId = yearMemberId;
        this.periodDimId = periodDimId;
        this.periodMemberId = periodMemberId;
        this.sceneDimId = sceneDimId;
        this.sceneMemberId = sceneMemberId;
    }

    public long getYearDimId() {
        return yearDimId;
    }

    public void setYearDimId(long yearDimId) {
        this.yearDimId = yearDimId;
    }

    public long getYearMemberId() {
        return yearMemberId;
    }

    public void setYearMemberId(long yearMemberId) {
        this.yearMemberId = yearMemberId;
    }

    public long getPeriodDimId() {
        return periodDimId;
    }

    public void setPeriodDimId(long periodDimId) {
        this.periodDimId = periodDimId;
    }

    public long getPeriodMemberId() {
        return periodMemberId;
    }

    public void setPeriodMemberId(long periodMemberId) {
        this.periodMemberId = periodMemberId;
    }

    public long getSceneDimId() {
        return sceneDimId;
    }

    public void setSceneDimId(long sceneDimId) {
        this.sceneDimId = sceneDimId;
    }

    public long getSceneMemberId() {
        return sceneMemberId;
    }

    public void setSceneMemberId(long sceneMemberId) {
        this.sceneMemberId = sceneMemberId;
    }
}

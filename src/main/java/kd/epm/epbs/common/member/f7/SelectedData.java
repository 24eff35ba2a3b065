package kd.epm.epbs.common.member.f7;

import java.io.Serializable;

/**
 * A member chosen in a member picker, with the range of members it stands for (a RangeEnum
 * index); in a period picker, with the year it was chosen under.
 */
public class SelectedData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long yearId;

    private int scope;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    /**
     * The node id of the period in the period picker's tree: the year id and the period id
     * joined by '@'.
     */
    public String toPeriodKey() {
        return yearId + "@" + id;
    }
}

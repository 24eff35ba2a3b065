package kd.epm.epbs.common.model.bean;

/**
 * A member of a year dimension. A standard year (a fiscal year the model keeps periods of) takes
 * no members under it.
 */
public class YearMemberBean extends MemberBean {

    private static final long serialVersionUID = 1L;

    private boolean standardYear;

    public YearMemberBean(long id, String number, MemberBean parent, Long viewId, long viewGpId, Long refMemberId) {
        super(id, number, parent, viewId, viewGpId, refMemberId);
    }

    public boolean isStandardYear() {
        return standardYear;
    }

    public void setStandardYear(boolean standardYear) {
        this.standardYear = standardYear;
    }
}

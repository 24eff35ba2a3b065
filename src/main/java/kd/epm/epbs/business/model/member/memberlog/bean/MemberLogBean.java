/*
 * Holds the per-member part of one log row: view number, member number and operation description.
 * The service copies these into each row, so the description must be non-null. The constructor's
 * lowercase parameter assigns the capitalised field; the names differ only by case.
 */
package kd.epm.epbs.business.model.member.memberlog.bean;

public class MemberLogBean {

    private String viewNumber;
    private String memberNumber;
    private String OpDesc;

    public MemberLogBean(String viewNumber, String memberNumber, String opDesc) {
        this.viewNumber = viewNumber;
        this.memberNumber = memberNumber;
        OpDesc = opDesc;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getOpDesc() {
        return OpDesc;
    }

    public void setOpDesc(String opDesc) {
        OpDesc = opDesc;
    }
}

/*
 * Holds the outcome of a reference check: whether a reference was found, the references themselves
 * and an optional message. fail and success build the two cases, and merge folds another result in
 * so that several checks or batches add up to one.
 */
package kd.epm.epbs.business.model.memberref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemberRefResult {
    private boolean hasRef;
    private List<RefBean> hasRefList;
    private String msg;

    public static MemberRefResult fail(RefBean refBean) {
        return fail(Collections.singletonList(refBean));
    }

    /**
     * The given list is stored without copying; the single-reference overload passes an immutable
     * singleton list.
     */
    public static MemberRefResult fail(List<RefBean> hasRefList) {
        MemberRefResult memberRefResult = new MemberRefResult();
        memberRefResult.hasRef = true;
        memberRefResult.hasRefList = hasRefList;
        return memberRefResult;
    }

    public static MemberRefResult success() {
        MemberRefResult memberRefResult = new MemberRefResult();
        memberRefResult.hasRef = false;
        return memberRefResult;
    }

    public boolean isHasRef() {
        return hasRef;
    }

    public void setHasRef(boolean hasRef) {
        this.hasRef = hasRef;
    }

    public List<RefBean> getHasRefList() {
        return hasRefList;
    }

    public void setHasRefList(List<RefBean> hasRefList) {
        this.hasRefList = hasRefList;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Only a result with references changes this one: the flag becomes true and the other result's
     * references are appended, creating this list on first use. The message is never copied, and a
     * null or reference-free result leaves everything as it was.
     */
    public void merge(MemberRefResult memberRefResult) {
        if (memberRefResult == null) {
            return;
        }
        if (memberRefResult.hasRef) {
            hasRef = true;
            if (memberRefResult.getHasRefList() != null) {
                if (hasRefList == null) {
                    hasRefList = new ArrayList<>(10);
                }
                hasRefList.addAll(memberRefResult.getHasRefList());
            }
        }
    }
}

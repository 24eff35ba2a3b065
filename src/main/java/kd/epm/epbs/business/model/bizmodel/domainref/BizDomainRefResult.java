/*
 * Carries the outcome of a reference check: a flag, the referencing entries, and an optional
 * message. success leaves the list and msg null, so callers test isHasRef before reading them.
 * fail also leaves msg null, which lets the helpers fill in a generated message.
 */
package kd.epm.epbs.business.model.bizmodel.domainref;

import java.util.Collections;
import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;

public class BizDomainRefResult {
    /**
     * 是否有引用关系
     */
    private boolean hasRef;
    /**
     * 引用关系列表
     */
    private List<RefBean> hasRefList;
    /**
     * 自定义提示信息
     */
    private String msg;

    /**
     * Collections.singletonList is immutable, so adding to this result's list throws.
     */
    public static BizDomainRefResult fail(RefBean refBean) {
        return fail(Collections.singletonList(refBean));
    }
    /**
     * The list is stored as given, not copied.
     */
    public static BizDomainRefResult fail(List<RefBean> hasRefList) {
        BizDomainRefResult memberRefResult = new BizDomainRefResult();
        memberRefResult.hasRef = true;
        memberRefResult.hasRefList = hasRefList;
        return memberRefResult;
    }
    public static BizDomainRefResult success() {
        BizDomainRefResult memberRefResult = new BizDomainRefResult();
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
}

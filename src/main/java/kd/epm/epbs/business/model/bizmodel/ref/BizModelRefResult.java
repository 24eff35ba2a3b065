package kd.epm.epbs.business.model.bizmodel.ref;

import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;

/**
 * Outcome of one reference check: whether something refers to the object, the references found,
 * and a message when the check wrote its own.
 */
public class BizModelRefResult {

    private boolean hasRef;

    private List<RefBean> hasRefList;

    private String msg;

    public static BizModelRefResult success() {
        return new BizModelRefResult();
    }

    public static BizModelRefResult fail(List<RefBean> hasRefList) {
        BizModelRefResult result = new BizModelRefResult();
        result.hasRef = true;
        result.hasRefList = hasRefList;
        return result;
    }

    public static BizModelRefResult failMsg(String msg) {
        BizModelRefResult result = new BizModelRefResult();
        result.hasRef = true;
        result.msg = msg;
        return result;
    }

    public boolean isHasRef() {
        return hasRef;
    }

    public List<RefBean> getHasRefList() {
        return hasRefList;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

package kd.epm.epbs.business.model.sysmodel;

import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;

/**
 * Outcome of one reference check: whether something refers to the object, the references found,
 * and a message when the check wrote its own.
 */
public class ModelRefResult {

    private boolean hasRef;

    private List<RefBean> hasRefList;

    private String msg;

    public static ModelRefResult success() {
        return new ModelRefResult();
    }

    public static ModelRefResult fail(List<RefBean> hasRefList) {
        ModelRefResult result = new ModelRefResult();
        result.hasRef = true;
        result.hasRefList = hasRefList;
        return result;
    }

    public static ModelRefResult failMsg(String msg) {
        ModelRefResult result = new ModelRefResult();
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

package kd.epm.epbs.business.model.dimension;

import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;

/**
 * Outcome of one reference check: whether something refers to the object, the references found,
 * and a message when the check wrote its own.
 */
public class DimRefResult {

    private boolean hasRef;

    private List<RefBean> hasRefList;

    private String msg;

    public static DimRefResult success() {
        return new DimRefResult();
    }

    public static DimRefResult fail(List<RefBean> hasRefList) {
        DimRefResult result = new DimRefResult();
        result.hasRef = true;
        result.hasRefList = hasRefList;
        return result;
    }

    public static DimRefResult failMsg(String msg) {
        DimRefResult result = new DimRefResult();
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

/*
 * A serializable bean for one optional-dimension condition. It holds a dimension code, a scope and
 * a list of member codes, each read and set through plain accessors with no checks.
 */
package kd.epm.epbs.business.olap.api;

import java.io.Serializable;
import java.util.List;

/**
 * 可选维度的一个条件：维度、范围与成员编码
 */
public class QueryOlapScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dim;

    private String scope;

    private List<String> val;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public List<String> getVal() {
        return val;
    }

    /**
     * The list is kept as given, so later changes the caller makes to it show through this bean.
     */
    public void setVal(List<String> val) {
        this.val = val;
    }
}

/*
 * One scope entry of an open-API query, holding a dimension key, a scope value and member codes.
 * The empty constructor lets it be filled through setters; the other sets all three at once.
 */
package kd.epm.epbs.business.olap.api;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class QueryOlapScopeParma implements Serializable {

    private static final long serialVersionUID = 1031581031641404089L;

    @ApiParam(value = "维度", example = "Entity")
    private String dim;
    @ApiParam(value = "范围", example = "50")
    private String scope;
    @ApiParam(value = "成员编码", example = "org01")
    private List<String> val;


    public QueryOlapScopeParma() {
    }

    /**
     * Stores the given list reference without copying, so later changes to that list show through
     * getVal.
     */
    public QueryOlapScopeParma(String dim, String scope, List<String> val) {
        this.dim = dim;
        this.scope = scope;
        this.val = val;
    }

    /**
     * 维度
     */
    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    /**
     * 范围
     */

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * 成员列表
     */
    public List<String> getVal() {
        return val;
    }

    public void setVal(List<String> val) {
        this.val = val;
    }
}

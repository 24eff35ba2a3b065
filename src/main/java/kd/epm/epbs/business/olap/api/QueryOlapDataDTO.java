/*
 * Serializable carrier for an OLAP data query: model number, fixed dimension values, scoped
 * filters as QueryOlapScope entries, dimensions to return, and flags for null data, dynamically
 * calculated data, member names and permission checks. It only stores values through getters and
 * setters, and showDims is the only field given a starting value.
 */
package kd.epm.epbs.business.olap.api;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryOlapDataDTO implements Serializable {

    /**
     * With a fixed id, Java serialization does not derive one from the class shape, so adding a
     * field does not by itself stop older data from being read.
     */
    private static final long serialVersionUID = 7667596981434090076L;

    private String modelNum;
    private Map<String, String> fixDim;
    private List<QueryOlapScope> filters;
    private boolean includeNull;
    private boolean excludeDynaData;
    /**
     * Starts empty rather than null and keeps the order in which dimensions are added; the setter
     * replaces the set with whatever is passed, including null.
     */
    private Set<String> showDims = new LinkedHashSet<>(16);
    private boolean includeName;
    private boolean ignorePermission;
    // 是否忽略查询无权限的成员
    private boolean ignoreNoPermissionMember;

    /**
     * 固定维度
     */

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    /**
     * 可选维度组织
     */
    public List<QueryOlapScope> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryOlapScope> filters) {
        this.filters = filters;
    }

    /**
     * 是否包含null的数据
     */
    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean isIncludeNull) {
        this.includeNull = isIncludeNull;
    }

    /**
     * 是否排除动态计算数据
     */
    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    /**
     * 需要查询的维度
     */
    public Set<String> getShowDims() {
        return showDims;
    }

    public void setShowDims(Set<String> showDims) {
        this.showDims = showDims;
    }

    /**
     * 是否显示成员名称
     */
    public boolean isIncludeName() {
        return includeName;
    }

    public void setIncludeName(boolean includeName) {
        this.includeName = includeName;
    }

    public boolean isIgnorePermission() {
        return ignorePermission;
    }

    public void setIgnorePermission(boolean ignorePermission) {
        this.ignorePermission = ignorePermission;
    }

    public boolean isIgnoreNoPermissionMember() {
        return ignoreNoPermissionMember;
    }

    public void setIgnoreNoPermissionMember(boolean ignoreNoPermissionMember) {
        this.ignoreNoPermissionMember = ignoreNoPermissionMember;
    }

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }
}

/*
 * Open-API request model for the same kind of query. The annotations describe each field with a
 * label and example, and mark fixDim, filters and showDims as required. Unlike QueryOlapDataDTO,
 * it carries a business model number instead of a model number, uses QueryOlapScopeParma for
 * filters and has no permission flags. Values are stored as given, and the required marks are not
 * checked here.
 */
package kd.epm.epbs.business.olap.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * @Description *获取对外API的数据模型用于传输
 */
@ApiModel
public class QueryOlapDataParam implements Serializable {

    private static final long serialVersionUID = 3048594441656046792L;

    @ApiParam(value = "固定维度", required = true)
    private Map<String, String> fixDim;

    @ApiParam(value = "可选维度组织", required = true)
    private List<QueryOlapScopeParma> filters;

    @ApiParam(value = "是否包含null的数据", example = "false")
    private boolean includeNull;

    @ApiParam(value = "是否排除动态计算数据", example = "false")
    private boolean excludeDynaData;

    @ApiParam(value = "是否显示成员名称", example = "true")
    private boolean includeName;

    /**
     * Defaults to an empty HashSet, so unlike the DTO the order of dimensions is not kept.
     */
    @ApiParam(value = "需要查询的维度", required = true, example = "Entity")
    private Set<String> showDims = new HashSet<>(16);

    /**
     * Marked optional and null unless set.
     */
    @ApiParam(value = "业务模型编码（扩展）", required = false, example = "bizModelNumber")
    private String bizModelNumber;

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public List<QueryOlapScopeParma> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryOlapScopeParma> filters) {
        this.filters = filters;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean isIncludeNull) {
        this.includeNull = isIncludeNull;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public Set<String> getShowDims() {
        return showDims;
    }

    public void setShowDims(Set<String> showDims) {
        this.showDims = showDims;
    }

    public boolean isIncludeName() {
        return includeName;
    }

    public void setIncludeName(boolean includeName) {
        this.includeName = includeName;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }
}

/*
 * Holds the parameters of a multidimensional query: dimensions, measures, grouping, per-field
 * filters, measure filters, batch size, select fields and a flag for the mddx path.
 * where(List<QFilter>) turns a filter list into an EpdmWhere condition with positional parameters,
 * and setWhere replaces it directly. cubeRowMeta and mddCfg are marked @JSONField(serialize =
 * false), so fastjson leaves them out of serialized output.
 */
package kd.epm.epbs.business.mservice.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.QFilterUtil;

public class MDDQueryParam implements Serializable {
    private Set<String> dims;
    private List<String> measures;
    private List<String> group;
    private Map<String, List<String>> filters;
    private Map<String, String> measureFilter;
    /**
     * Stays -1 unless setBatchSize is called.
     */
    private int batchSize = -1;

    private boolean mddx;

    /**
     * cube中的结果的列定义
     */
    @JSONField(serialize = false)
    private RowMeta cubeRowMeta;

    /**
     * mddx需要用到
     */
    @JSONField(serialize = false)
    private BizDataModelRequest.MDDConfig mddCfg = null;
    /**
     * Set only by where(List) or setWhere; stays null otherwise.
     */
    private EpdmWhere where;
    private List<BizDataModelRequest.SelectField> selects = null;

    /**
     * Joins each filter's SQL text with " and " in list order. QFilterUtil.toString also appends
     * that filter's bound values to the shared linkedParams, so the parameters follow the
     * placeholders across all filters. For filters a then b, the text is "a and b" with a's values
     * first. A null or empty list leaves any existing where untouched rather than clearing it.
     */
    public void where(List<QFilter> filters) {
        StringBuilder sql = new StringBuilder();
        if (null != filters && !filters.isEmpty()) {
            LinkedList<Object> linkedParams = new LinkedList<>();
            for (QFilter filter : filters) {
                String express = QFilterUtil.toString(true, filter, linkedParams);
                if (sql.length() == 0) {
                    sql.append(express);
                } else {
                    sql.append(" and ").append(express);
                }
            }
            // Copies the collected values into an array; with no bound values it is a zero-length
            // array, never null.
            Object[] params;
            if (!linkedParams.isEmpty()) {
                params = new Object[linkedParams.size()];
                int i = 0;
                for (Object o : linkedParams) {
                    params[i++] = o;
                }
            } else {
                params = new Object[0];
            }

            this.where = new EpdmWhere(sql.toString(), params);
        }
    }

    public Set<String> getDims() {
        return dims;
    }

    public void setDims(Set<String> dims) {
        this.dims = dims;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = measures;
    }

    public List<String> getGroup() {
        return group;
    }

    public void setGroup(List<String> group) {
        this.group = group;
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }

    public void setFilters(Map<String, List<String>> filters) {
        this.filters = filters;
    }

    public Map<String, String> getMeasureFilter() {
        return measureFilter;
    }

    public void setMeasureFilter(Map<String, String> measureFilter) {
        this.measureFilter = measureFilter;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public RowMeta getCubeRowMeta() {
        return cubeRowMeta;
    }

    public void setCubeRowMeta(RowMeta cubeRowMeta) {
        this.cubeRowMeta = cubeRowMeta;
    }

    public BizDataModelRequest.MDDConfig getMddCfg() {
        return mddCfg;
    }

    public void setMddCfg(BizDataModelRequest.MDDConfig mddCfg) {
        this.mddCfg = mddCfg;
    }

    public EpdmWhere getWhere() {
        return where;
    }

    public void setWhere(EpdmWhere where) {
        this.where = where;
    }

    public List<BizDataModelRequest.SelectField> getSelects() {
        return selects;
    }

    public void setSelects(List<BizDataModelRequest.SelectField> selects) {
        this.selects = selects;
    }

    public boolean isMddx() {
        return mddx;
    }

    public void setMddx(boolean mddx) {
        this.mddx = mddx;
    }
}

/*
 * A query request built on RdComInfo. It holds the selected fields, per-column filter values, join
 * filters, grouping, ordering, and the flags for default values, dates, report mode and caching.
 * setReport also turns date transformation on and default values off. When the first join filter
 * has a join express, filter field names are prefixed with the model cube. clone gives the copy
 * its own filter map.
 */
package kd.epm.epbs.business.relation.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.EPDMGroup;
import kd.epm.epbs.business.mservice.EPDMOrder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

public class RdQueryComInfo extends RdComInfo implements Cloneable {
    private static final long serialVersionUID = 4085714416344814113L;
    // 是否是报表调用
    private boolean isReport;
    /**
     * The selected field numbers, initially an empty list. buildQueryResult copies each one into
     * the result rows under its lowercased name.
     */
    private List<String> selects = new ArrayList<>(10);
    private List<String>  distinctFields;
    /**
     * Maps a column to its filter values. Outside this class it is read only through copies from
     * getFilter.
     */
    private Map<String, Object[]> filter = new HashMap<>(16);

    // 自定义条件使用(跨模型或跨内外部 使用第一个元素 并且使用 JoinExpress)
    private List<EPDMFilter> joinFilter = new ArrayList<>();

    private boolean needDefValueData;
    /**
     * Field numbers that opt out of default values even when needDefValueData is true.
     */
    private Set<String> ignoreDefaultValFields = new HashSet<>(16);
    // 是否需要转换日期
    private boolean transDate;
    private boolean isCache;


    protected boolean needSum;

    //服务调用模板响应地区信息
    private String templateaAreaInfo;
    private EPDMGroup group;
    private List<EPDMOrder> orders = new ArrayList<>(16);
    private String customWhere = null;
    private boolean customSelect;

    /**
     * Null means never set, which isNeedQuery reads as true.
     */
    private Boolean isNeedQuery;

    private int querySize;

    public int getQuerySize() {
        return querySize;
    }

    public void setQuerySize(int querySize) {
        this.querySize = querySize;
    }

    /**
     * 模板响应地区信息
     */
    public String getTemplateaAreaInfo() {
        return templateaAreaInfo;
    }

    public void setTemplateaAreaInfo(String templateaAreaInfo) {
        this.templateaAreaInfo = templateaAreaInfo;
    }

    public RdQueryComInfo(Long modelId, String bizModelNumber) {
        super(modelId, bizModelNumber);
        // Replaces any map set by the parent constructor with a fresh empty one, so every request
        // starts without mappings.
        fieldMapping = new HashMap<>(8);
    }

    public RdQueryComInfo(Long modelId, Long bizModelId) {
        super(modelId, bizModelId);
        fieldMapping = new HashMap<>(8);
    }

    /**
     * 跨模型或跨内外部 使用JoinExpress
     */
    @Override
    public String convertFilterNumber(String number) {
        // With a join express present and cube "C", a number that converts to "f" becomes "C.f".
        if (isJoinFilterEmpty())
            return super.convertFilterNumber(number);
        return String.format("%s.%s", getModelCube(), super.convertFilterNumber(number));
    }

    public boolean isJoinFilterEmpty() {
        // Only the first join filter's express is checked. A list whose first element has a blank
        // express counts as empty.
        return CollectionUtils.isEmpty(joinFilter) || StringUtils.isBlank(joinFilter.get(0).getJoinExpress());
    }

    /**
     * 普通过滤,条件以And形式组合
     */
    public Map<String, Object[]> getFilter() {
        // Returns a shallow copy of the map. Adding or removing keys in it leaves the request
        // unchanged, but the value arrays are shared.
        return new HashMap<>(filter);
    }

    public void addFilter(String col, Object... values) {
        // Each column may be added once. A second call for the same column throws KDBizException,
        // while addAllFilter merges instead.
        if (filter.containsKey(col)) {
            throw new KDBizException("RdCommandInfo filter repeat:" + col);
        }
        filter.put(col, values);
    }

    public void addAllFilter(String col, Object... values) {
        // A null varargs array is ignored. Merged values pass through a HashSet, so duplicates are
        // dropped and order is lost: existing [1, 2] plus (2, 3) gives 1, 2 and 3 in set order.
        if (null == values)
            return;
        if (filter.containsKey(col)) {
            //去重
            Object[] objects = filter.get(col);
            Set<Object> vals = new HashSet<>(8);
            vals.addAll(Arrays.asList(objects));

            Collections.addAll(vals, values);
            filter.put(col, vals.toArray(new Object[0]));
        } else {
            filter.put(col, values);
        }
    }

    public boolean isNeedSum() {
        return needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public boolean isTransDate() {
        return transDate;
    }

    public List<String> getSelects() {
        return selects;
    }

    public void setSelects(List<String> selects) {
        this.selects = selects;
    }

    /**
     * 标记当前是否走缓存
     */
    public boolean isCache() {
        return isCache;
    }

    public void setCache(boolean cache) {
        isCache = cache;
    }

    /**
     * 报表查询，默认为 false
     * 报表查询因有数字类型格式化要求，因此需要将默认参数进行处理，故将默认值调用标识设置为 false
     */
    public boolean isReport() {
        return isReport;
    }

    public void setReport(boolean report) {
        isReport = report;
        // Passing false only clears the flag. It does not restore transDate or needDefValueData.
        if (isReport) {
            transDate = true;
            needDefValueData = false;
        }
    }

    /**
     * 需要使用缺省值
     */
    public boolean isNeedDefValueData() {
        return needDefValueData;
    }


    /**
     * 需要忽略使用缺省值字段清单
     */
    public Set<String> getIgnoreDefaultValFields() {
        return ignoreDefaultValFields;
    }

    public void setIgnoreDefaultValFields(Set<String> ignoreDefaultValFields) {
        this.ignoreDefaultValFields = ignoreDefaultValFields;
    }

    public boolean isNeedDefValueData(String fieldNum) {
        // True only when default values are enabled and the field is not in the ignore set.
        return this.isNeedDefValueData() && !getIgnoreDefaultValFields().contains(fieldNum);
    }

    public EPDMGroup getGroup() {
        return group;
    }

    public void setGroup(EPDMGroup group) {
        this.group = group;
    }

    public List<EPDMOrder> getOrders() {
        return orders;
    }

    public void setOrders(List<EPDMOrder> orders) {
        this.orders = orders;
    }

    public List<EPDMFilter> getJoinFilter() {
        return joinFilter;
    }


    public void setJoinFilter(List<EPDMFilter> joinFilter) {
        this.joinFilter = joinFilter;
    }

    public List<String> getDistinctFields() {
        return distinctFields;
    }

    public void setDistinctFields(List<String> distinctFields) {
        this.distinctFields = distinctFields;
    }

    public String getCustomWhere() {
        return customWhere;
    }

    public void setCustomWhere(String customWhere) {
        this.customWhere = customWhere;
    }

    public boolean isCustomSelect() {
        return customSelect;
    }

    public void setCustomSelect(boolean customSelect) {
        this.customSelect = customSelect;
    }

    /**
     * 是否需要查询数据库
     */
    public boolean isNeedQuery() {
        if (isNeedQuery == null) {
            // Sets the unset state to true on the first read.
            isNeedQuery = true;
        }
        return isNeedQuery;
    }

    public void setNeedQuery(boolean needQuery) {
        isNeedQuery = needQuery;
    }

    /**
     * 度量过滤情况
     * {
     * "DepartSamp":'BD_Department0',
     * "DeptATTR1":'BD_Department1'
     * }
     */
    private Map<String, String> measureFilter;

    public Map<String, String> getMeasureFilter() {
        return measureFilter;
    }

    public void setMeasureFilter(Map<String, String> measureFilter) {
        this.measureFilter = measureFilter;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields shallowly. Only filter is replaced with its own copy, so
        // selects, orders, joinFilter, group and fieldMapping stay shared with the original.
        RdQueryComInfo clone = (RdQueryComInfo) super.clone();
        clone.filter = getFilter();
        return clone;
    }

    @Override
    public String toString() {
        // The custom filter is rendered through toExpress(false), and fields without a value print
        // as "null".
        return "RdQueryComInfo{" +
                "selects=" + selects +
                ", filter=" + filter +
                ", customFilter=" + (getCustomFilter() == null ? "null" : getCustomFilter().toExpress(false)) +
                ", permFilter=" + (getPermQFilter() == null ? "null" : getPermQFilter().toString()) +
                ", group=" + group +
                '}';
    }
}

/*
 * Holds the settings of a data query (paging, filters, join filters, sort orders, grouping, a
 * custom condition, dimension and metric sets) and turns parts of them into SQL fragments. where()
 * yields the condition text and its bind values, order() the ORDER BY text, group() the GROUP BY
 * clause plus a select list with aggregate columns, and join() the JOIN clauses. order() and
 * group() both need the inherited oraLike flag set first. group() replaces ords with a filtered
 * copy, so a later order() call only sees the sorts that match grouped fields.
 */
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;

/**
 * Paging state lives in size, page, total and lastPage; setPage, setTotal and setLastPage override
 * the parent's setters and write these fields.
 */
public class EPDMDataRequest extends EPDMRequest {
    private int size;
    private int page;
    private int total;
    private int lastPage;

    /**
     * Text flag, "Y" by default; only its accessors touch it here.
     */
    private String cache = "Y";
    /**
     * Conditions passed to the inherited where(filters), used only when customWhere is null or at
     * most two characters long.
     */
    private List<EPDMFilter> filters;
    /**
     * Each entry is rendered by join() through its getJoinExpress.
     */
    private List<EPDMFilter> joinFilters;
    /**
     * Sort list read by order(); group() swaps it for a filtered copy.
     */
    private List<EPDMOrder> ords;
    /**
     * When null, or when its action is empty, group() returns null.
     */
    private EPDMGroup group;
    /**
     * 多维库自定义filter
     */
    private String customWhere = null;
    /**
     * 是否跳转到某一页数据
     */
    private boolean gotopage;
    /**
     * 日期的格式
     */
    private String dateFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * 自动计算未计算或结果失效的公式
     */
    private boolean isNeedComputeJob = false;

    private List<String> distinctFields;
    /**
     * 业务模型ID
     */
    private String cube;
    /**
     * 屏蔽字符黑名单
     */
    private final String[] blackChar =
            new String[]{"(", ")", "[", "]", ".", "`", "!", "@", "#", "$", "%", "^", "&", "*", "{", "}", "|", "?", "<", ">", "-", "=", "+", ",", ";", ":", "\'", "\"", "/",
                    "（", "）", "^", " ", "  "};

    private String autoAgg = "N";

    /**
     * 维度集合
     */
    private Set<String> dims;
    /**
     * 指标集合
     */
    private Set<String> metrics;
    /**
     * 是否实时查询，默认为N
     */
    private String realTime = "N";

    /**
     * 扩展过滤条件
     */
    private String extFilter;

    /**
     * 维度类型集合
     */
    private Map<MDDimTypeEnum, List<String>> mdDims;
    /**
     * ER属性集合
     */
    private Map<String, BizModelErDataTypeEnum> dmDimTypes;

    /**
     * Result of group(): groupBy is the "group by ..." clause or empty text, fields is the select
     * list with aggregate columns appended, and fieldsAsMap maps each aggregated param field to
     * its column alias.
     */
    public static class GroupEntity{
        private final String groupBy;
        private final String fields;
        private Map<String, String> fieldsAsMap;
        public GroupEntity(String groupBy,String fields,Map<String, String> fieldsAsMap) {
            this.groupBy = groupBy;
            this.fields = fields;
            this.fieldsAsMap = fieldsAsMap;
        }

        public String getGroupBy() {
            return groupBy;
        }

        public String getFields() {
            return fields;
        }
        public Map<String, String> getFieldsAsMap() {
            return fieldsAsMap;
        }
    }

    /**
     * A customWhere longer than two characters replaces filters and extFilter entirely; a null or
     * shorter one falls through to the inherited where(filters) and then buildExtWhere.
     */
    public EpdmWhere where() {
        if (null != this.customWhere && this.customWhere.length() > 2) {
            // A leading WHERE keyword in any letter case is cut off and the stored customWhere is
            // overwritten, e.g. "  where a = 1" becomes "a = 1", so later calls see the stripped
            // text.
            if (this.customWhere.trim().toUpperCase(Locale.ROOT).startsWith("WHERE")) {
                this.customWhere = this.customWhere.trim().substring(5).trim();
            }
            try {
                // QFilter parses the text; QFilterUtil then renders it with placeholders and
                // collects the bound values in linkedList, in order.
                QFilter filter = QFilter.of(this.customWhere, new Object[0]);
                LinkedList<Object> linkedList = new LinkedList<>();
                String condition = QFilterUtil.toString(true, filter, linkedList);
                Object[] vars = QFilterUtil.getVars(linkedList);
                if (null != vars) {
                    // Each bound value whose text D.toDate can read as a date is replaced by that
                    // Date, so date literals bind as dates; other values stay unchanged.
                    for (int i = 0; i < vars.length; i++) {
                        Date date = D.toDate(D.s(vars[i]));
                        if (null != date)
                            vars[i] = date;
                    }
                }
                return new EpdmWhere(" WHERE " + condition, vars);
            } catch (Exception e) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, String.format(
                        ResManager.loadKDString("条件表达式：“%s”配置错误。", "EPDMDataRequest_3",
                                "epm-epbs-business", new Object[0]), customWhere));
            }
        }
        // Without a usable custom condition, the structured filters build the base WHERE and
        // extFilter is then applied to it.
        EpdmWhere where= where(filters);
        where = buildExtWhere(where,extFilter);
        return where;
    }

    /**
     * Builds "order by f1 v1,f2 v2" from ords, each v being the order's value as given; e.g. (a,
     * asc) and (b, desc) give "order by a asc,b desc" when oraLike is false. The oraLike check
     * runs before the empty check, so an unset database type throws even with no sorts.
     */
    public String order() {
        if (null == oraLike) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
                    ResManager.loadKDString("数据库类型未设置。", "EPDMDataRequest_1",
                            "epm-epbs-business", new Object[0]));
        }
        StringBuilder sql = new StringBuilder();
        if (null == this.ords || this.ords.isEmpty())
            return sql.toString();
        for (EPDMOrder ord : this.ords) {
            String field = ord.getField();
            // With oraLike true, each field goes through the inherited addQuotesAndUpperCase
            // first.
            if (oraLike)
                field = addQuotesAndUpperCase(field);
            // Only the first entry gets the "order by" prefix; later ones are joined with a bare
            // comma.
            if (sql.length() < 1) {
                sql.append("order by ").append(field).append(" ").append(ord.getValue());
                continue;
            }
            sql.append(",").append(field).append(" ").append(ord.getValue());
        }
        return sql.toString();
    }

    /**
     * isClickHouse only affects alias naming through getGroupFieldAlias. Example: fields
     * "org,year", action SUM, param "amt", no alias or content map: groupBy "group by org,year ",
     * fields "org,year,SUM(amt) AS SUM_amt", fieldsAsMap {amt=SUM_amt}.
     */
    public GroupEntity group(boolean isClickHouse) {
        if (null == oraLike)
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, ResManager.loadKDString("数据库类型未设置。", "EPDMDataRequest_1", "epm-epbs-business", new Object[0]));
        StringBuilder sql = new StringBuilder();
        if (null == this.group || StringUtils.isEmpty(this.group.getAction()))
            return null;
        // Null group fields count as empty: no group by clause is written, and the aggregate
        // columns make up the whole select list.
        String fields = this.group.getFields();
        if (null == fields)
            fields = "";
        if (!StringUtils.isEmpty(fields))
            sql.append("group by ").append(this.group.getFields()).append(" ");
        //为了保证字段的顺序能过在分组时不出错
        filterOrders();
        Map<String, String> fieldsAsMap = new HashMap<>(8);
        // An action the enum does not know skips aggregation, and fields is returned as the plain
        // group fields.
        DataQueryGroupActionEnum act = DataQueryGroupActionEnum.get(this.group.getAction());
        if (act != null) {
            switch (act) {
                case AVG:
                case MAX:
                case MIN:
                case SUM:
                    // AVG, MAX, MIN and SUM need a param; COUNT falls back to "1", so COUNT with
                    // no param gives COUNT(1) AS COUNT_1.
                    if (StringUtils.isEmpty(this.group.getParam()))
                        throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
                                String.format(ResManager.loadKDString("与GROUP BY对应的操作函数%s参数不能为空。", "EPDMDataRequest_2", "epm-epbs-business", new Object[0]), act.name()));
                    break;
                case COUNT:
                    if (StringUtils.isEmpty(this.group.getParam()))
                        this.group.setParam("1");
                    break;
                default:
                    break;
            }

            // Every comma-separated param field gets its own column with the same aggregate
            // function.
            String[] paramFields = this.group.getParam().split(",");
            StringBuilder sbfields = new StringBuilder(fields);
            for (String paramField : paramFields) {
                // An alias from the group's alias map wins; a missing or empty one is generated
                // from the action and field.
                String alias = (null != this.group.getAlias() && this.group.getAlias().containsKey(paramField)) ? this.group.getAlias().get(paramField) : null;
                if (StringUtils.isEmpty(alias))
                    alias=getGroupFieldAlias(act, paramField, isClickHouse);
                if (!StringUtils.isEmpty(fields)) {
                    sbfields.append(",").append(act.name()).append("(").append(paramField).append(") AS ").append(alias);
                } else {
                    sbfields.append(act.name()).append("(").append(paramField).append(") AS ").append(alias);
                }
                // 配置到返回MAP里面 用于判断groupby的字段和字段别名
                fieldsAsMap.put(paramField, alias);
            }
            fields = sbfields.toString();
        }

        return new GroupEntity(sql.toString(), fields,fieldsAsMap);
    }

    /**
     * 获取结果字段别名
     */
    public String getGroupFieldAlias(DataQueryGroupActionEnum act,String fieldName,boolean isClickHouse){
        // An empty field under COUNT becomes "1", matching the default param group() sets.
        if (DataQueryGroupActionEnum.COUNT == act && StringUtils.isEmpty(fieldName))
            fieldName="1";
        String content=fieldName;
        // Only non-ClickHouse queries use the group's fieldContentMap text; group must be set, as
        // its map is read here.
        if (!isClickHouse && this.group.getFieldContentMap().containsKey(fieldName)) {
            content = this.group.getFieldContentMap().get(fieldName);
        }
        // E.g. SUM on "t.amt" with no content entry gives "SUM_t_amt".
        return act.name() + "_" + validityContent(content);
    }





    /**
     * 为了在分组时不出错，过滤掉不在group里面的排序
     */
    private void filterOrders() {
        // Keeps orders with an empty field, or whose field occurs in the group's fields text; this
        // is a substring test on the whole comma-separated string, so "id" matches "orgid,year".
        // With null group fields only empty-field orders remain. A null ords list is left as is.
        if (this.getOrds() != null) {
            List<EPDMOrder> newOrds = new ArrayList<>(8);
            for (EPDMOrder order : this.getOrds()) {
                if (StringUtils.isEmpty(order.getField()) || (group.getFields() != null && group.getFields().contains(order.getField()))) {
                    newOrds.add(order);
                }
            }
            // The filtered list replaces ords, a lasting change to the request.
            this.setOrds(newOrds);
        }
    }

    /**
     * 屏蔽特殊字符
     */
    public String validityContent(String content) {
        // Each blacklisted string (brackets, dots, punctuation, full-width parentheses, spaces)
        // becomes an underscore, so "sum(a.b)" turns into "sum_a_b_"; content must not be null.
        for (String bc : blackChar) {
            content = content.replace(bc, "_");
        }
        return content;
    }


    public int getSize() {
        return this.size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public List<EPDMFilter> getFilters() {
        return this.filters;
    }

    public void setFilters(List<EPDMFilter> filters) {
        this.filters = filters;
    }

    public List<EPDMOrder> getOrds() {
        return this.ords;
    }

    public void setOrds(List<EPDMOrder> ords) {
        this.ords = ords;
    }

    public int getPage() {
        return this.page;
    }

    /**
     * Writes this class's own page field.
     */
    @Override
    public void setPage(int page) {
        this.page = page;
    }

    public int getTotal() {
        return this.total;
    }

    @Override
    public void setTotal(int total) {
        this.total = total;
    }

    public int getLastPage() {
        return this.lastPage;
    }

    @Override
    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    public EPDMGroup getGroup() {
        return this.group;
    }

    public void setGroup(EPDMGroup group) {
        this.group = group;
    }

    public String getCache() {
        return this.cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public String getCustomWhere() {
        return this.customWhere;
    }

    public void setCustomWhere(String customWhere) {
        this.customWhere = customWhere;
    }

    public boolean isGotopage() {
        return this.gotopage;
    }

    public void setGotopage(boolean gotopage) {
        this.gotopage = gotopage;
    }

    /**
     * There is no setter here, so the format stays at its default pattern.
     */
    public String getDateFormat() {
        return this.dateFormat;
    }

    public boolean isNeedComputeJob() {
        return this.isNeedComputeJob;
    }

    public void setNeedComputeJob(boolean isNeedComputeJob) {
        this.isNeedComputeJob = isNeedComputeJob;
    }

    public List<EPDMFilter> getJoinFilters() {
        return this.joinFilters;
    }

    public void setJoinFilters(List<EPDMFilter> joinFilters) {
        this.joinFilters = joinFilters;
    }

    public List<String> getDistinctFields() {
        return this.distinctFields;
    }

    public void setDistinctFields(List<String> distinctFields) {
        this.distinctFields = distinctFields;
    }

    public String getCube() {
        return this.cube;
    }

    public void setCube(String cube) {
        this.cube = cube;
    }

    public String getAutoAgg() {
        return this.autoAgg;
    }

    public void setAutoAgg(String autoAgg) {
        this.autoAgg = autoAgg;
    }

    public Set<String> getDims() {
        return this.dims;
    }

    public void setDims(Set<String> dims) {
        this.dims = dims;
    }

    public Set<String> getMetrics() {
        return this.metrics;
    }

    public void setMetrics(Set<String> metrics) {
        this.metrics = metrics;
    }

    /**
     * Concatenates each join filter's JOIN clause followed by a space; a filter with no join table
     * adds only the space. A null or empty list gives empty text.
     */
    public String join() {
        if (CollectionUtils.isEmpty(joinFilters)) {
            return "";
        }
        return joinFilters.stream()
                .map(filter -> filter.getJoinExpress() + " ")
                .collect(Collectors.joining());
    }

    public String getRealTime() {
        return this.realTime;
    }

    public void setRealTime(String realTime) {
        this.realTime = realTime;
    }

    public String getExtFilter() {
        return this.extFilter;
    }

    public void setExtFilter(String extFilter) {
        this.extFilter = extFilter;
    }

    public Map<MDDimTypeEnum, List<String>> getMdDims() {
        return mdDims;
    }

    public void setMdDims(Map<MDDimTypeEnum, List<String>> mdDims) {
        this.mdDims = mdDims;
    }

    public Map<String, BizModelErDataTypeEnum> getDmDimTypes() {
        return dmDimTypes;
    }

    public void setDmDimTypes(Map<String, BizModelErDataTypeEnum> dmDimTypes) {
        this.dmDimTypes = dmDimTypes;
    }
}

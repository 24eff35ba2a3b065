/*
 * Holds the description of one query against a data model or table: filters, having conditions,
 * selected fields, grouping, ordering, top-N and paging, which callers fill in before handing the
 * request on. When both ids are positive, the constructor loads the model definition from
 * EpbsModelCacheHelper. The select-building and row-meta methods read that definition to turn
 * field names into typed kd.bos.algo fields. The selects list is shared state: the
 * buildSelectField methods append to it, while session(), buildRowMeta and hasId read it, so
 * selects should be settled before a session key or row meta is derived.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.helper.MDDQueryServiceHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.common.util.epdm.EtlUtil;

/**
 * 查询数据模型请求类：包含查询条件、查询字段、分组、筛选都在这里
 */
public class BizDataModelRequest implements Serializable,Cloneable {

    private static final long serialVersionUID = 4085714416344814118L;

    /**
     * Flags for queries run against the multidimensional store; this class only stores them. Every
     * flag defaults to false except isCheckPar_Son, which starts true.
     */
    public static class MDDConfig implements Serializable {

        /**
         * 包含空数据
         */
        private boolean isIncludeNull = false;

        /**
         * 排除空数据
         */
        private boolean excludeNullData = false;

        /**
         * 是否作废
         */
        private boolean isCancel = false;

        /**
         * 是否数值公式
         */
        private boolean isOnlyNumber = false;

        /**
         * 排除动态数据
         */
        private boolean excludeDynaData = false;

        /**
         * 检查父成员单一主子关系
         */
        private boolean isCheckPar_Son = true;

        /**
         * 查询动态成员：无过滤条件
         */
        private boolean includeDynamicMemberWhenNullFilter = false;

        /**
         * 排除空成员或默认成员
         */
        private boolean excludeNullOrDefault = false;

        public boolean isIncludeNull() {
            return isIncludeNull;
        }

        public void setIncludeNull(boolean includeNull) {
            isIncludeNull = includeNull;
        }

        public boolean isExcludeNullData() {
            return excludeNullData;
        }

        public void setExcludeNullData(boolean excludeNullData) {
            this.excludeNullData = excludeNullData;
        }

        public boolean isCancel() {
            return isCancel;
        }

        public void setCancel(boolean cancel) {
            isCancel = cancel;
        }

        public boolean isOnlyNumber() {
            return isOnlyNumber;
        }

        public void setOnlyNumber(boolean onlyNumber) {
            isOnlyNumber = onlyNumber;
        }

        public boolean isExcludeDynaData() {
            return excludeDynaData;
        }

        public void setExcludeDynaData(boolean excludeDynaData) {
            this.excludeDynaData = excludeDynaData;
        }

        public boolean isCheckPar_Son() {
            return isCheckPar_Son;
        }

        public void setCheckPar_Son(boolean checkPar_Son) {
            isCheckPar_Son = checkPar_Son;
        }

        public boolean isIncludeDynamicMemberWhenNullFilter() {
            return includeDynamicMemberWhenNullFilter;
        }

        public void setIncludeDynamicMemberWhenNullFilter(boolean includeDynamicMemberWhenNullFilter) {
            this.includeDynamicMemberWhenNullFilter = includeDynamicMemberWhenNullFilter;
        }

        public boolean isExcludeNullOrDefault() {
            return excludeNullOrDefault;
        }

        public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
            this.excludeNullOrDefault = excludeNullOrDefault;
        }
    }

    /**
     * One output column: name is the source field and alias is the output label. toString lists
     * all four fields and feeds the key built in session(), so editing it changes every computed
     * session id.
     */
    public static class SelectField implements Serializable{

        private String name;

        private String alias;

        private boolean distinct;

        /**
         * 聚合函数，出现在分组查询时
         */
        private String func;

        public SelectField(String name, String alias) {
            this.name = name;
            this.alias = alias;
        }

        public SelectField(String name, String alias, String func) {
            this.name = name;
            this.alias = alias;
            this.func = func;
        }

        public SelectField() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public boolean isDistinct() {
            return distinct;
        }

        public void setDistinct(boolean distinct) {
            this.distinct = distinct;
        }

        public String getFunc() {
            return func;
        }

        public void setFunc(String func) {
            this.func = func;
        }

        @Override
        public String toString() {
            return "SelectField{" +
                    "name='" + name + '\'' +
                    ", alias='" + alias + '\'' +
                    ", distinct=" + distinct +
                    ", func='" + func + '\'' +
                    '}';
        }
    }

    /**
     * Paging settings, stored as given; nothing here checks that pageSize or currPage is positive.
     */
    public static class Pager implements Serializable {

        /**
         * 每页记录数；默认10W
         */
        private int pageSize;

        /**
         * 当前页码；默认是1
         */
        private int currPage;

        public Pager(int pageSize) {
            this.pageSize = pageSize;
            this.currPage = 1;
        }

        /**
         * Every BizDataModelRequest constructor creates a pager this way, so a request pages in
         * 100000-row pages starting at page 1 unless setPager replaces it.
         */
        public Pager() {
            this.pageSize = 100000;
            this.currPage = 1;
        }

        public Pager(int pageSize, int currPage) {
            this.pageSize = pageSize;
            this.currPage = currPage;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getCurrPage() {
            return currPage;
        }

        public void setCurrPage(int currPage) {
            this.currPage = currPage;
        }
    }

    /**
     * Cached session key: set explicitly through setSession, or filled lazily by session() on its
     * first call.
     */
    protected String session;

    protected Long modelId;

    protected Long bizModelId;

    /**
     * 查询条件
     */
    protected List<QFilter> filters;

    /**
     * 查询条件，使用having
     */
    protected List<QFilter> having;

    /**
     * 要返回的列表字段
     */
    protected List<SelectField> selects=new ArrayList<>(8);

    /**
     * 要分组的字段，多个时只能用逗号分隔
     */
    protected String group;

    /**
     * 排序
     */
    protected String orderBy;

    /**
     * 取前N行（数据量<pageSize时，可以搭配order by使用)
     */
    protected int top = -1;

    /**
     * 分页
     */
    protected Pager pager;

    /**
     * 仅返回记录数，不返回数据
     */
    protected boolean countOnly = false;

    /**
     * 是否需要返回记录数
     */
    protected boolean needCount = true;

    /**
     * 在过滤时，过滤的值可以携带子成员
     */
    protected boolean filterWithChild = false;

    /**
     * 特殊算法
     */
    protected boolean algo = false;

    /**
     * 是否取消上一次请求
     */
    protected boolean isCancel = false;

    /**
     * Free-form extra parameters; this class only stores and returns them.
     */
    protected Map<String, Object> customParam;

    /**
     * String form of the current user id, taken at construction; session() hashes it together with
     * the query key, so the user takes part in the session id.
     */
    protected String userId;

    // 数据模型定义
    protected BizModelBean bizModel = null;

    // 从多维库查询时的条件
    protected MDDConfig mddCfg = null;

    // 是否清理第一页缓存
    protected boolean cleanCacheForFirstPage = true;

    /**
     * When true, buildSrcRowMeta does not append the id column for relation models.
     */
    protected boolean ignoreId = false;

    /**
     * Defaults to "Metric". buildRowMeta and buildSrcRowMeta use the literal "Metric" rather than
     * this field, so setDIM_METRIC does not rename the column they add.
     */
    protected String DIM_METRIC = "Metric";

    /**
     * Metric dimension numbers kept in a HashSet, so repeated additions collapse and insertion
     * order is not kept.
     */
    protected Set<String> DIM_METRIC_NUMBERS = new HashSet<>(8);

    /**
     * Leaves modelId, bizModelId and bizModel null, so the model-based builders return early until
     * setBizModel is called; subclass constructors such as BizTableRequest's run this first.
     */
    protected BizDataModelRequest() {
        this.pager = new Pager();
        this.userId = UserUtils.getUserId() + "";
    }

    /**
     * Both ids must be non-null because they are unboxed in the comparison below. The model
     * definition is loaded only when both are positive. With 0 or a negative id, bizModel stays
     * null: buildSelectField returns selects unchanged, getAllSelectField returns an empty list,
     * and buildRowMeta(boolean) and buildSrcRowMeta return null.
     */
    public BizDataModelRequest(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.pager = new Pager();
        this.userId = UserUtils.getUserId() + "";

        if (modelId > 0L && bizModelId > 0L) {
            bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId); // 数据模型显示定义
        }
    }


    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Returns an explicit or previously computed session unchanged, so later edits to filters,
     * selects, group or orderBy do not alter it once it exists. Otherwise the key joins modelId,
     * bizModelId, each filter's and each select's toString, then group and orderBy, with
     * underscores. For example, ids 1 and 2 with no filters or selects and null group and orderBy
     * give "1_2_null_null". The key and userId are then hashed by EtlUtil.hash, and the first two
     * results are joined with a hyphen.
     */
    public String session() {
        if (StringUtils.isNotEmpty(session)) {
            return session;
        }

        StringBuilder key = new StringBuilder();
        key.append(modelId).append("_").append(bizModelId).append("_");
        if (CollectionUtils.isNotEmpty(filters)) {
            for (QFilter f : filters) {
                key.append(f.toString()).append("_");
            }
        }
        if (CollectionUtils.isNotEmpty(selects)) {
            for (SelectField f : selects) {
                key.append(f.toString()).append("_");
            }
        }
        key.append(group).append("_").append(orderBy);

        String[] arr = EtlUtil.hash(new String[]{key.toString(), this.userId});

        session = arr[0] + "-" + arr[1];
        return session;
    }

    /**
     * Indexes selects by name. Returns null, not an empty map, when there are no selects; if two
     * selects share a name, the later one wins.
     */
    public Map<String, SelectField> toMapSelectField() {

        if (CollectionUtils.isEmpty(selects)) {
            return null;
        }
        Map<String, SelectField> rs = new HashMap<>(8);
        for (SelectField f : selects) {
            rs.put(f.getName(), f);
        }
        return rs;
    }

    /**
     * <p>设置查询条件：白名单，在此白名单内的字段列入查询条件；
     *
     * @param list 白名单
     */
    public List<SelectField> buildSelectFieldByWhitelist(Set<String> list) {
        return buildSelectField(list, true);
    }

    /**
     * <p>设置查询条件：黑名单，不在黑名单内的字段列入查询条件；
     *
     * @param list 黑名单
     */
    public List<SelectField> buildSelectFieldByBlacklist(Set<String> list) {
        return buildSelectField(list, false);
    }

    /**
     * 设置查询条件
     *
     * @param list        列表
     * @param isWhitelist true，白名单；false，黑名单
     */
    public List<SelectField> buildSelectField(Set<String> list, boolean isWhitelist) {
        // Appends to the existing selects instead of replacing them, so calling it twice
        // duplicates entries. Whitelist names are looked up in the model's dimension map and added
        // under the field bean's number as both name and alias. Blacklist mode adds every
        // dimension key not listed, whether enabled or not. Without a loaded model, the list is
        // returned untouched.
        if (null == bizModel || null == bizModel.getBizModelDimMap() || bizModel.getBizModelDimMap().isEmpty()) {
            return this.selects;
        }
        if (isWhitelist) {
            // 白名单
            if (CollectionUtils.isNotEmpty(list)) {
                for (String dim : list) {
                    BizModelFieldBean fieldBean = (BizModelFieldBean) bizModel.getBizModelDimMap().get(dim);
                    selects.add(new SelectField(fieldBean.getNumber(), fieldBean.getNumber()));
                }
            }
        } else {
            // 黑名单
            for (Map.Entry<String, IBizModelDim> entry : bizModel.getBizModelDimMap().entrySet()) {
                // A null or empty blacklist excludes nothing, so every dimension is added.
                if (CollectionUtils.isNotEmpty(list) && list.contains(entry.getKey())) {
                    continue;
                }
                selects.add(new SelectField(entry.getKey(), entry.getKey()));
            }
        }

        return this.selects;
    }

    public List<SelectField> getAllSelectField() {
        // Builds a fresh list and leaves selects alone. Only dimensions whose getEnable is true
        // are included, each under its map key as both name and alias.
        List<SelectField> selectFields = new ArrayList<>(8);
        if (null == bizModel || null == bizModel.getBizModelDimMap() || bizModel.getBizModelDimMap().isEmpty()) {
            return selectFields;
        }
        // 没有设置字段时，根据模型返回所有启用字段
        for (Map.Entry<String, IBizModelDim> entry : bizModel.getBizModelDimMap().entrySet()) {
            if (entry.getValue().getEnable()) {
                selectFields.add(new SelectField(entry.getKey(), entry.getKey()));
            }
        }
        return selectFields;
    }

    public RowMeta buildRowMeta(AbsDataSource ds, String table) {
        // Types the selected fields from the table's live database column metadata rather than
        // from the model. Returns null when there are no selects or the table has no column
        // metadata. Selects that match no column are left out of the result.
        if (CollectionUtils.isEmpty(selects)) {
            return null;
        }

        List<kd.bos.algo.Field> fields = new ArrayList<>(8);
        List<kd.bos.db.FieldInfo> fieldInfos = DbMetaDataUtils.fieldInfoList(ds, table);
        if (CollectionUtils.isEmpty(fieldInfos)) {
            return null;
        }

        Map<String, FieldInfo> mapFieldInfo = new HashMap<>(8);
        // Keys are lowercased with Locale.ROOT, so lookups ignore case and do not depend on the
        // default locale.
        fieldInfos.forEach(fieldInfo -> mapFieldInfo.put(fieldInfo.getFieldName().toLowerCase(Locale.ROOT), fieldInfo));

        for (SelectField f : selects) {
            // A name with an "f" prefix is tried first and the bare name second; for example, a
            // select named Amount matches column famount if present, otherwise amount.
            FieldInfo fieldBean = mapFieldInfo.get("f" + f.getName().toLowerCase(Locale.ROOT));
            if (null == fieldBean) {
                fieldBean = mapFieldInfo.get(f.getName().toLowerCase(Locale.ROOT));
            }
            if (fieldBean == null) {
                continue;
            }
            switch (fieldBean.getJDBCDataType()) {
                // tinyint、integer、smallint
                case Types.TINYINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                    // Wide integer columns are widened: an INTEGER with precision 11 becomes
                    // LongType, while one with precision 10 stays IntegerType.
                    if (fieldBean.getDataPrecision() > 10) {
                        fields.add(new kd.bos.algo.Field(f.getName(), f.getAlias(), DataType.LongType, false));
                    } else {
                        fields.add(new kd.bos.algo.Field(f.getName(), f.getAlias(), DataType.IntegerType, false));
                    }
                    break;
                case Types.BIGINT:
                    fields.add(new kd.bos.algo.Field(f.getName(), f.getAlias(), DataType.LongType, false));
                    break;

                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    fields.add(new kd.bos.algo.Field(f.getName(), f.getAlias(), DataType.BigDecimalType, false));
                    break;
                case Types.BOOLEAN:
                    fields.add(new kd.bos.algo.Field(f.getName(), f.getAlias(), DataType.BooleanType, false));
                    break;

                // date、time、timestamp
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    fields.add(new kd.bos.algo.Field(f.getName(), f.getAlias(), DataType.DateType, false));
                    break;
                // Any JDBC type not listed above is read as a string.
                default:
                    fields.add(new kd.bos.algo.Field(f.getName(), f.getAlias(), DataType.StringType, false));
                    break;
            }
        }

        return new RowMeta(fields.toArray(new kd.bos.algo.Field[0]));
    }

    public RowMeta buildRowMeta() {
        return buildRowMeta(false);
    }

    public RowMeta buildRowMeta(boolean withSysMetric) {
        // Types the selected fields from the model definition via
        // MDDQueryServiceHelper.buildField, keeping the order of selects. Returns null when there
        // are no selects or the model has no dimensions.
        if (CollectionUtils.isEmpty(selects)) {
            return null;
        }

        BizModelBean bizModel = getBizModel();
        if (null == bizModel || null == bizModel.getBizModelDimMap() || bizModel.getBizModelDimMap().isEmpty()) {
            return null;
        }

        List<kd.bos.algo.Field> fields = new ArrayList<>(8);
        List<String> keys = new ArrayList<>(8);
        for (SelectField f : selects) {
            keys.add(f.getName());
            BizModelFieldBean fieldBean = (BizModelFieldBean) bizModel.getBizModelDimMap().get(f.getName());
            // Relation models may select id and sourcetype without a matching dimension; these are
            // typed directly as long and string.
            if (bizModel.isRelationModel() && fieldBean == null) {
                if ("id".equals(f.getName())) {
                    fields.add(new kd.bos.algo.Field(f.getName(), f.getAlias(), DataType.LongType, false));
                    continue;
                }
                if ("sourcetype".equals(f.getName())) {
                    fields.add(new kd.bos.algo.Field(f.getName(), f.getAlias(), DataType.StringType, false));
                    continue;
                }
            }
            // Any other select without a dimension is dropped, as is any select for which
            // buildField returns null.
            if (fieldBean == null) {
                continue;
            }
            kd.bos.algo.Field field = MDDQueryServiceHelper.buildField(fieldBean, f.getName(), f.getAlias());
            if (null != field) {
                fields.add(field);
            }
        }
        // For non-multidimensional models, withSysMetric appends the Metric column (extended multi
        // models only) and then the measure column after the selected fields, each only if not
        // already selected. For example, selects [A, B] on an extended multi model give A, B,
        // Metric, then the measure key.
        if (!bizModel.isMddx()) {
            if (withSysMetric && bizModel.isExtMultiModel() && !keys.contains("Metric")) {
                fields.add(new kd.bos.algo.Field("Metric", DataType.StringType));
            }
            if (withSysMetric && !keys.contains(DimConstant.MEASURE_KEY)) {
                fields.add(new kd.bos.algo.Field(DimConstant.MEASURE_KEY, DataType.BigDecimalType));
            }
        }

        return new RowMeta(fields.toArray(new kd.bos.algo.Field[0]));
    }

    public RowMeta buildSrcRowMeta() {
        return buildSrcRowMeta(true);
    }

    public RowMeta buildSrcRowMeta(boolean withMetric) {
        // Builds the full source layout from every enabled dimension in model order, independent
        // of selects. Metric dimensions are skipped when withMetric is false. Returns null when
        // the model has no dimensions.
        if (null == bizModel || null == bizModel.getBizModelDimMap() || bizModel.getBizModelDimMap().isEmpty()) {
            return null;
        }

        List<kd.bos.algo.Field> fields = new ArrayList<>(8);
        List<String> keys = new ArrayList<>(8);

        for (IBizModelDim dim : bizModel.getBizModelDimCollection()) {
            BizModelFieldBean fieldBean = (BizModelFieldBean) dim;
            if ( (!withMetric && fieldBean.isMetric()) || !fieldBean.getEnable()) {
                continue;
            }
            kd.bos.algo.Field field = MDDQueryServiceHelper.buildField(fieldBean, fieldBean.getNumber(), fieldBean.getNumber());
            keys.add(fieldBean.getNumber());
            if (null != field) {
                fields.add(field);
            }
        }
       // The Metric column is added for extended multi models without checking whether a dimension
       // of that number is already among the fields.
       if(bizModel.isExtMultiModel()){
            fields.add(new kd.bos.algo.Field("Metric", DataType.StringType));
       }
        // Non-relation models end with the measure column typed as string here, whereas
        // buildRowMeta types it BigDecimal. Relation models instead get an id column aliased fid,
        // unless ignoreId is set or id or fid is already a dimension.
        if(!bizModel.isRelationModel()) {
            fields.add(new kd.bos.algo.Field(DimConstant.MEASURE_KEY, DataType.StringType));
        } else if (!isIgnoreId() && !keys.contains("id") && !keys.contains("fid")) {
            fields.add(new kd.bos.algo.Field("id", "fid", DataType.LongType, false));
        }

        return new RowMeta(fields.toArray(new kd.bos.algo.Field[0]));
    }

    public boolean hasId() {
        // Case-insensitive check for an id or fid select; returns false when selects is null or
        // empty.
        if (CollectionUtils.isEmpty(selects)) {
            return false;
        }

        for (SelectField f : selects) {
            if ("id".equalsIgnoreCase(f.getName()) || "fid".equalsIgnoreCase(f.getName())) {
                return true;
            }
        }
        return false;
    }

    public List<String> selectList() {
        // Returns a new list of select names in their order, empty rather than null when nothing
        // is selected.
        List<String> rs = new ArrayList<>(8);
        if (CollectionUtils.isEmpty(selects)) {
            return rs;
        }

        for (SelectField f : selects) {
            rs.add(f.getName());
        }
        return rs;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<SelectField> getSelects() {
        return selects;
    }

    public void setSelects(List<SelectField> selects) {
        this.selects = selects;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    public String getSession() {
        return session;
    }

    public boolean isCountOnly() {
        return countOnly;
    }

    public void setCountOnly(boolean countOnly) {
        this.countOnly = countOnly;
    }

    public List<QFilter> getHaving() {
        return having;
    }

    public void setHaving(List<QFilter> having) {
        this.having = having;
    }

    public boolean isFilterWithChild() {
        return filterWithChild;
    }

    public void setFilterWithChild(boolean filterWithChild) {
        this.filterWithChild = filterWithChild;
    }

    public boolean isAlgo() {
        return algo;
    }

    public void setAlgo(boolean algo) {
        this.algo = algo;
    }

    @Override
    public BizDataModelRequest clone() {
        // Shallow copy from Object.clone: the copy shares selects, filters, having, pager,
        // bizModel, mddCfg and the metric set with this request, so mutating them through either
        // object affects both. A cached session is copied as well.
        try {
            return (BizDataModelRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(); // 不可能发生的
        }
    }

    public boolean isCancel() {
        return isCancel;
    }

    public void setCancel(boolean cancel) {
        isCancel = cancel;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public BizModelBean getBizModel() {
        return bizModel;
    }

    public void setBizModel(BizModelBean bizModel) {
        this.bizModel = bizModel;
    }

    public BizDataModelRequest.MDDConfig getMddCfg() {
        return mddCfg;
    }

    public void setMddCfg(BizDataModelRequest.MDDConfig mddCfg) {
        this.mddCfg = mddCfg;
    }

    public boolean isCleanCacheForFirstPage() {
        return cleanCacheForFirstPage;
    }

    public void setCleanCacheForFirstPage(boolean cleanCacheForFirstPage) {
        this.cleanCacheForFirstPage = cleanCacheForFirstPage;
    }

    public boolean isIgnoreId() {
        return ignoreId;
    }

    public void setIgnoreId(boolean ignoreId) {
        this.ignoreId = ignoreId;
    }

    public boolean isNeedCount() {
        return needCount;
    }

    public void setNeedCount(boolean needCount) {
        this.needCount = needCount;
    }

    public String getDIM_METRIC() {
        return DIM_METRIC;
    }

    public void setDIM_METRIC(String DIM_METRIC) {
        this.DIM_METRIC = DIM_METRIC;
    }

    public Set<String> getDIM_METRIC_NUMBERS() {
        return DIM_METRIC_NUMBERS;
    }

    public void clearDIM_METRIC_NUMBERS() {
        DIM_METRIC_NUMBERS.clear();
    }

    /**
     * A null or empty argument is ignored; null elements inside a non-empty array are added as
     * given.
     */
    public void addDIM_METRIC_NUMBERS(String... dims) {
        if (null != dims && dims.length > 0) {
            Collections.addAll(DIM_METRIC_NUMBERS, dims);
        }
    }
}

/*
 * Holds the filters of a SCOPE over a relational data model: dimension filters from the parent
 * ScopeInfo, include conditions on model fields, exclusion conditions, and a list of join filters.
 * The scope, scopeIfMissing, except, join and parserScopeExpr calls fill these collections,
 * checking field conditions against the business model fields held in EpbsModelCache. Exclusions
 * are stored with the condition already turned into its except form by
 * FieldConditionEnum.getExceptCondition. At output time, getFilterMap feeds outputRuleComputeVO,
 * and outputEpdmFilter ANDs each field's exclusion filter onto the parent's filter.
 */
package kd.epm.epbs.business.rules.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.rules.core.ScriptMember;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.models.RuleComputeVO;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

import org.apache.commons.lang3.ClassUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 包含关系型属性的SCOPE。
 */
public class RelationScopeInfo extends ScopeInfo {

    /**
     * Include conditions on model fields. Only these, not the exclusion list, are read by
     * getFilterMap and outputRuleComputeVO.
     */
    private Collection<RelationDimensionFilterItem> relationFilters = new ArrayList<>();

    /**
     * Exclusion conditions, already stored with their except condition. They are read only through
     * getExceptFilterMap by outputEpdmFilter.
     */
    private Collection<RelationDimensionFilterItem> exceptRelationFilters = new ArrayList<>();

    /**
     * The 4- and 6-argument constructors keep the caller's list as it is. scopeIfMissing and
     * except pass this same list into the instance they return, so those instances share it.
     */
    private final List<EPDMFilter> joinFilter;

    public RelationScopeInfo() {
        this.joinFilter = new ArrayList<>();
    }

    /**
     * The three collections are stored by reference, not copied. getFilterMap and
     * getExceptFilterMap iterate them directly, so they must not be null.
     */
    public RelationScopeInfo(long modelId, long bizmodelId, Collection<DimensionFilterItem> filters,
                             Collection<RelationDimensionFilterItem> relationFilters,
                             Collection<RelationDimensionFilterItem> exceptRelationFilters, List<EPDMFilter> joinFilter) {
        super(modelId, bizmodelId, filters);
        this.relationFilters = relationFilters;
        this.exceptRelationFilters = exceptRelationFilters;
        this.joinFilter = joinFilter;
    }

    public RelationScopeInfo(Collection<DimensionFilterItem> filters,
                             Collection<RelationDimensionFilterItem> relationFilters,
                             Collection<RelationDimensionFilterItem> exceptRelationFilters, List<EPDMFilter> joinFilter) {
        super(filters);
        this.relationFilters = relationFilters;
        this.exceptRelationFilters = exceptRelationFilters;
        this.joinFilter = joinFilter;
    }

    public Collection<RelationDimensionFilterItem> getRelationFilters() {
        return relationFilters;
    }

    public Collection<RelationDimensionFilterItem> getExceptRelationFilters() {
        return exceptRelationFilters;
    }

    @Override
    public String toString() {
        // Dimension filters print as "name:[v1,v2]". Relation filters print as "name.condition:"
        // followed by the values list's own toString, because String.join gets that one string. So
        // a list of 1 and 2 shows as "[1, 2]".
        StringBuilder sb = new StringBuilder("RelationScopeInfo{");
        StringJoiner sj = new StringJoiner(",");
        if (this.getFilters() != null) {
            this.getFilters().forEach(f -> sj.add(String.format("%s:[%s]", f.getName(), String.join(",", f.getValues()))));
        }
        if (this.relationFilters != null) {
            this.relationFilters.forEach(f -> {
                sj.add(String.format("%s.%s:%s", f.getName(), f.getCondition(), String.join(",", f.getValues().toString())));
            });
        }
        if (this.exceptRelationFilters != null) {
            this.exceptRelationFilters.forEach(f -> {
                sj.add(String.format("%s.%s:%s", f.getName(), f.getCondition(), String.join(",", f.getValues().toString())));
            });
        }
        // Join filters add only their join expression text.
        if (CollectionUtils.isNotEmpty(this.joinFilter)) {
            this.joinFilter.forEach(f -> {
                sj.add(f.getJoinExpress());
            });
        }
        sb.append(sj).append('}');
        return sb.toString();
    }

    @Override
    public ScopeInfo scope(List<ScopeInfo> scopeInfos) {
        // Mutates this scope and returns it rather than a copy. The parent's merged dimension
        // filters are appended to this scope's own.
        this.getFilters().addAll(super.scope(scopeInfos).getFilters());
        for (ScopeInfo scopeInfo : scopeInfos) {
            // Only relation include filters are taken from other RelationScopeInfo arguments.
            // Their exclusions and join filters are not merged.
            if (scopeInfo instanceof RelationScopeInfo) {
                this.getRelationFilters().addAll(((RelationScopeInfo) scopeInfo).getRelationFilters());
            }
        }
        return this;
    }

    private List<RelationDimensionFilterItem> transform2RelationFilters(DimensionFilterItem filter) {
        return this.transform2RelationFilters(Collections.singletonList(filter));
    }

    @Override
    protected List<RelationDimensionFilterItem> transform2RelationFilters(Collection<DimensionFilterItem> filters) {
        if (CollectionUtils.isEmpty(filters)) {
            return new ArrayList<>();
        }
        // Keyed by dimension name, so with duplicate names only the last filter's values survive.
        // Output order follows HashMap order.
        Map<String, List<String>> scopeMap = new HashMap<>(filters.size());
        for (DimensionFilterItem filter : filters) {
            scopeMap.put(filter.getName(), filter.getValues());
        }
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(this.getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(this.getBizmodelId());
        //每个维度的数据值
        List<RelationDimensionFilterItem> relationDimensionFilterItems = new ArrayList<>();
        scopeMap.forEach((k,v) -> {
            try {
                DimensionBean dimension = epbsModelCache.getDimension(k);
                if (bizModelBean.getBizModelDimCollection(dimension.getId()).size() == 1) {
                    //构建关系模型过滤器
                    relationDimensionFilterItems.add(new RelationDimensionFilterItem(bizModelBean.getBizModelDimCollection(dimension.getId()).get(0).getNumber(),
                            FieldConditionEnum.IN, v));
                    return;
                }
            } catch (Exception e) {
                LOG.error("transform2RelationFilters failed...", e);
            }
            relationDimensionFilterItems.add(new RelationDimensionFilterItem(k,
                    FieldConditionEnum.IN, v));
        });
        return relationDimensionFilterItems;
    }

    @Override
    public void parserScopeExpr(long modelId, String expression) {
        // Both "dim" and "not_dim" keys must be present in the parsed map, or the forEach calls
        // throw. "not_dim" entries go straight into the include list without the checks in
        // addRelationDimensionFilterItem.
        Map<String, Map<String, String>> map = this.parseDimStr(modelId, expression);
        map.get("dim").forEach((key, val) -> this.getFilters().add(new DimensionFilterItem(key, Collections.singletonList(val))));
        map.get("not_dim").forEach((key, val) -> {
            this.getRelationFilters().add(new RelationDimensionFilterItem(key, FieldConditionEnum.IN, val));
        });
    }

    /**
     * 除默认增加维度成员外，还校验是否有对应成员Bean。
     */
    @Override
    protected void parseNotDimField(String dim, String mem, Map<String, String> notDimMap, BizModelBean bizModelBean) {
        // The parent step runs first. Then the dimension must exist in the business model, or a
        // RuleException names the model number and the dimension.
        super.parseNotDimField(dim, mem, notDimMap, bizModelBean);
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(dim);
        if (bizModelDim != null) {
            notDimMap.put(dim, mem);
        } else {
            throw new RuleException(String.format(ResManager.loadKDString("模型“%1$s”中没有维度对应字段“%2$s”，请检查条件。", "RelationScopeInfo_12", "epm-epbs-business", new Object[0])
                    , bizModelBean.getNumber(), dim));
        }
    }

    /**
     * 将Scope函数的参数转为ScopeInfo对象。
     * 特殊处理传入参数，支持解析RelationDimensionFilterItem
     *
     * @param anys 函数参数。PS:暂定支持，DimensionMember/ListDimensionMembers/DimensionFilterItem/List<DimensionFilterItem>/ScopeInfo/List<ScopeInfo>/RelationDimensionFilterItem
     */
    @Override
    protected ScopeInfo scopeIfMissing(boolean skipMissingDim, Object... anys) {
        // The parent builds the base dimension scope first. The loop below then adds relation
        // items after validation, plus the relation and join filters of any RelationScopeInfo
        // argument.
        ScopeInfo scopeInfo = super.scopeIfMissing(skipMissingDim, anys);
        try {
            //单独提取RelationDimensionFilterItem
            for (Object any : anys) {
                if (any instanceof RelationDimensionFilterItem) {
                    this.addRelationDimensionFilterItem((RelationDimensionFilterItem) any);
                }

                if (any instanceof RelationScopeInfo) {
                    this.getRelationFilters().addAll(((RelationScopeInfo) any).getRelationFilters());
                    this.joinFilter.addAll(((RelationScopeInfo) any).getJoinFilter());
                }
            }
        } catch (RuleException e) {
            // When skipMissingDim is true the failure is swallowed, but items added before the
            // failing argument stay in this scope.
            if (!skipMissingDim) {
                throw e;
            }
        }
        // Dimension filters come from the parent's result, while the relation lists come from this
        // scope. Both are copied, but the join list is shared.
        return new RelationScopeInfo(this.getModelId(), this.getBizmodelId(), new ArrayList<>(scopeInfo.getFilters()),
                new ArrayList<>(this.getRelationFilters()),
                new ArrayList<>(this.getExceptRelationFilters()), this.getJoinFilter());
    }

    /**
     * 【核心方法】添加排除范围属性值，改变了原有信息。
     * 改写自ScopeInfo，在原逻辑基础上额外处理RelationDimensionFilterItem。
     * 支持传入RelationDimensionFilterItem。
     */
    @Override
    public ScopeInfo except(Object... anys) {
        for (Object any : anys) {
            if (any instanceof RelationDimensionFilterItem) {
                this.addRelationDimensionFilterItem((RelationDimensionFilterItem) any, true);
            } else if (any instanceof ScopeInfo) {
                this.mergeScopeInfo((ScopeInfo) any);
            } else if (any instanceof ScriptMember) {
                this.mergeScriptMember((ScriptMember) any);
            } else if (any instanceof List) {
                ((List<?>) any).forEach(item -> {
                    if (item instanceof ScriptMember) {
                        this.mergeScriptMember((ScriptMember) item);
                    }
                });
            } else {
                // The message gets the argument's class, or null for a null argument.
                throw new RuleException(String.format(ResManager.loadKDString("EXCEPT函数的参数格式不正确，请检查输入参数是否满足要求。", "RelationScopeInfo_8", "epm-epbs-business", new Object[0])
                        , any == null ? null : any.getClass()));
            }
        }

        return new RelationScopeInfo(this.getModelId(), this.getBizmodelId(), new ArrayList<>(this.getFilters()),
                new ArrayList<>(this.getRelationFilters()),
                new ArrayList<>(this.getExceptRelationFilters()), this.getJoinFilter());
    }

    /**
     * JOIN函数，用于在SCOPE函数中添加关联查询条件。
     *
     * @param anys 函数参数。第一个参数为关联的数据模型编码，第二个参数为关联条件。
     *             示例：JOIN(BG_ModelNumber_AS_DC,"MD_DIM01.A=MD_DIM02.B")
     * @return 返回JOIN函数所在的ScopeInfo对象。
     */
    @Override
    public ScopeInfo join(Object... anys) {
        if (anys.length != 2) {
            throw new RuleException(ResManager.loadKDString("JOIN函数缺失必要参数，请补充参数，形如：JOIN(数据模型编码,关联查询条件)。", "ScopeInfo_12", "epm-epbs-business", new Object[0]));
        }
        if (CollectionUtils.isNotEmpty(joinFilter)) {
            throw new RuleException(ResManager.loadKDString("在一个SCOPE中只能进行一次JOIN函数。", "RelationScopeInfo_15", "epm-epbs-business", new Object[0]));
        }

        // String.valueOf means a non-string first argument is matched by its toString, and a null
        // one by "null".
        String relationModelNumber = String.valueOf(anys[0]);

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(this.getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(this.getBizmodelId());

        if (relationModelNumber.equals(bizModelBean.getNumber())) {
            throw new RuleException(String.format(ResManager.loadKDString("JOIN函数必须指定不同的数据模型。", "RelationScopeInfo_13", "epm-epbs-business", new Object[0]), relationModelNumber));
        }

        BizModelBean bizModelByNum;
        try {
            bizModelByNum = epbsModelCache.getBizModelByNum(relationModelNumber);
        } catch (KDBizException e) {
            throw new RuleException(String.format(ResManager.loadKDString("JOIN函数指定的数据模型“%s”不存在。", "ScopeInfo_11", "epm-epbs-business", new Object[0]), relationModelNumber));
        }

        if (anys[1] instanceof String) {
            if (!bizModelBean.isRelationModel() || !bizModelByNum.isRelationModel()) {
                throw new RuleException(ResManager.loadKDString("使用JOIN函数关联查询范围时，要求SCOPE函数和JOIN函数的数据模型均是关系模型。", "ScopeInfo_14", "epm-epbs-business", new Object[0]));
            }
            // matchContent is handed to RuleUtil.createJoinFilter as the function that extracts
            // text.
            EPDMFilter join = RuleUtil.createJoinFilter(bizModelBean, bizModelByNum, (String) anys[1], this::matchContent);
            joinFilter.add(join);
        } else {
            throw new RuleException(ResManager.loadKDString("JOIN函数指定的关联条件需是字符串类型，多个关联条件之间用英文逗号分隔，形如：\'DM01.col4=DM02.col4\'。", "RelationScopeInfo_14", "epm-epbs-business", new Object[0]));
        }
        return this;
    }

    /**
     * 引擎调用。基于ScopeInfo
     * 将关系型维度属性的排除条件也加入过滤器，
     * 多个不同属性的排除条件之间为AND关系。
     *
     * @return EPDMFilter
     */
    @Override
    public EPDMFilter outputEpdmFilter() {

        // Each excluded field gives one filter whose conditions are joined by AND, and each is
        // ANDed onto the base. Example: excluding field col1 under two converted conditions gives
        // base AND (col1 c1 AND col1 c2).
        EPDMFilter epdmFilter = super.outputEpdmFilter();

        Map<String, Map<String, List<Object>>> exceptFilterMap = this.getExceptFilterMap();
        for (Map.Entry<String, Map<String, List<Object>>> e : exceptFilterMap.entrySet()) {

            EPDMFilter tempFilter = getExceptEpdmFilter(e);
            epdmFilter.and(tempFilter);
        }
        return epdmFilter;
    }

    /**
     * Keeps the text between the last "(" and the last ")" after it. Example: "SUM(DM01.col4)"
     * gives "DM01.col4 )" trimmed to "DM01.col4", while "A(B(c))" gives "c))" and then "c)". Input
     * with neither bracket is returned unchanged.
     */
    private String matchContent(String input) {

        String temp = input;
        //取最后一个"("之后的内容
        if (input.contains("(")) {
            temp = StringUtils.substringAfterLast(input, "(");
        }
        //取最后一个")"之前的内容
        if (temp.contains(")")) {
            return StringUtils.substringBeforeLast(temp, ")");
        }
        return temp;
    }

    private void mergeScriptMember(ScriptMember any) {

        // Builds a one-value dimension filter from the member's dimension number and member
        // number, then maps it through transform2RelationFilters.
        List<RelationDimensionFilterItem> relationDimensionFilterItems =
                this.transform2RelationFilters(new DimensionFilterItem(any.getDimension().getNumber(), Collections.singletonList(any.getNumber())));

        relationDimensionFilterItems.forEach(filterItem -> {
            this.addRelationDimensionFilterItem(filterItem, true);
        });
    }

    private void mergeScopeInfo(ScopeInfo any) {

        // Only the argument's dimension filters are used here. Each converted item is then
        // validated and stored as an exclusion.
        List<RelationDimensionFilterItem> relationDimensionFilterItems =
                this.transform2RelationFilters(any.getFilters());

        relationDimensionFilterItems.forEach(filterItem -> {
            this.addRelationDimensionFilterItem(filterItem, true);
        });
    }

    protected void addRelationDimensionFilterItem(RelationDimensionFilterItem filterItem) {
        // This is the include path, so the item is stored in relationFilters after validation.
        this.addRelationDimensionFilterItem(filterItem, false);
    }

    /**
     * 【核心方法】
     *
     * @param filterItem 过滤条件对象
     * @param isExcept   是否是排除条件
     */
    protected void addRelationDimensionFilterItem(RelationDimensionFilterItem filterItem, boolean isExcept) {
        // Field numbers of the current business model. A name that is not among them throws, with
        // the condition's enum name in the message.
        Map<String, BizModelFieldBean> relationFiledNumbers = this.getRelationFieldNumbers();
        FieldConditionEnum fieldConditionEnum = FieldConditionEnum.getEnumFromCondition(filterItem.getCondition());
        BizModelFieldBean relationFieldBean = relationFiledNumbers.get(filterItem.getName());
        if (relationFieldBean == null) {
            throw new RuleException(String.format(ResManager.loadKDString("%1$s函数指定的字段“%2$s”不存在。", "RelationScopeInfo_1", "epm-epbs-business", new Object[0]), fieldConditionEnum.name(), filterItem.getName()));
        }

        switch (fieldConditionEnum) {
            case LIKE:
                // LIKE needs a string-typed field. Each value is cast to String and must start or
                // end with "%", so "abc" is rejected while "ab%" passes.
                if (!relationFieldBean.getDataTye().equals(BizModelErDataTypeEnum.STRING.getCode())) {
                    throw new RuleException(ResManager.loadKDString("LIKE函数指定的字段仅支持文本类型。", "RelationScopeInfo_3", "epm-epbs-business", new Object[0]));
                }
                for (Object value : filterItem.getValues()) {
                    String likeValue = (String) value;
                    if (!likeValue.startsWith("%") && !likeValue.endsWith("%")) {
                        throw new RuleException(ResManager.loadKDString("LIKE函数指定的模糊匹配内容格式错误，仅支持“%xxxx”、“xxxx%”及“%xxxx%”三种形式。", "RelationScopeInfo_9", "epm-epbs-business", new Object[0]));
                    }
                }
                break;
            case IN:
                Class<?> targeClazz;
                // Date fields take String values, decimal fields take any Number, and string
                // fields take String. Other field types are rejected.
                if (relationFieldBean.getDataType().isString()) {
                    targeClazz = String.class;
                } else if (relationFieldBean.getDataType().isDecimal()) {
                    targeClazz = Number.class;
                } else if (relationFieldBean.getDataType().isDate()) {
                    targeClazz = String.class;
                } else {
                    throw new RuleException(String.format(ResManager.loadKDString("IN函数指定的字段不支持当前类型“%s”。", "RelationScopeInfo_10", "epm-epbs-business", new Object[0]), relationFieldBean.getDataType()));
                }
                Class<?> lastTimeClazz = null;
                for (Object value : filterItem.getValues()) {
                    //排除值为空的情况
                    if (Objects.isNull(value)) {
                        continue;
                    }
                    if (!ClassUtils.isAssignable(value.getClass(), targeClazz)) {
                        throw new RuleException(ResManager.loadKDString("IN函数指定的匹配值格式错误，请检查输入参数是否满足要求。", "RelationScopeInfo_5", "epm-epbs-business", new Object[0]));
                    }
                    // Every non-null value must have exactly the same runtime class as the one
                    // before it. An Integer followed by a Long fails, even though both are
                    // Numbers.
                    if (lastTimeClazz != null && value.getClass() != lastTimeClazz) {
                        throw new RuleException(ResManager.loadKDString("IN函数指定的匹配值不能有多种数据类型。", "RelationScopeInfo_4", "epm-epbs-business", new Object[0]));
                    }
                    lastTimeClazz = value.getClass();
                }
                break;
            case MORETHAN:
            case LESSTHAN:
                if (!relationFieldBean.getDataType().isDecimal()) {
                    throw new RuleException(String.format(ResManager.loadKDString("%s函数指定的字段仅支持数值类型。", "RelationScopeInfo_7", "epm-epbs-business", new Object[0]), fieldConditionEnum.name()));
                }
                //数值类型特殊处理
                List<Object> filterValues = new ArrayList<>();
                try {
                    for (Object value : filterItem.getValues()) {
                        // Each value is parsed from its toString, so "12.5" becomes 12.5. "abc" or
                        // a null value fails and is reported as a RuleException.
                        filterValues.add(new BigDecimal(value.toString()));
                    }
                } catch (Exception e) {
                    throw new RuleException(String.format(ResManager.loadKDString("%s函数指定的匹配值类型错误，只能是数值类型。", "RelationScopeInfo_11", "epm-epbs-business", new Object[0]), fieldConditionEnum.name()));
                }
                // The caller's item is changed in place to hold the BigDecimal values.
                filterItem.setValues(filterValues);
                break;
            default:
                //其他条件不做校验
                break;
        }
        // The exclusion path stores a new item with the converted condition. The include path
        // stores the caller's own item object.
        if (isExcept) {
            this.getExceptRelationFilters().add(new RelationDimensionFilterItem(
                    filterItem.getName(), fieldConditionEnum.getExceptCondition(), filterItem.getValues()
            ));
        } else {
            this.getRelationFilters().add(filterItem);
        }
    }

    /**
     * Returns the live list, so anything added to it changes this scope's joins.
     */
    public List<EPDMFilter> getJoinFilter() {
        return joinFilter;
    }

    @Override
    @NotNull
    protected Map<String, Map<String, List<Object>>> getFilterMap() {
        // The result has the shape field name → condition → values. Relation include filters go in
        // first, then the converted dimension filters are appended to the same lists. Example:
        // col1 IN [a] plus a dimension mapped to col1 with [b] gives col1 → {IN: [a, b]}.
        Map<String, Map<String, List<Object>>> filterMap = new HashMap<>();
        for (RelationDimensionFilterItem relationFilter : this.relationFilters) {
            filterMap.computeIfAbsent(relationFilter.getName(), k -> new HashMap<>())
                    .computeIfAbsent(relationFilter.getCondition(), k -> new ArrayList<>())
                    .addAll(relationFilter.getValues());
        }
        List<RelationDimensionFilterItem> relationDimensionFilterItems = this.transform2RelationFilters(this.getFilters());
        for (RelationDimensionFilterItem relationFilter : relationDimensionFilterItems) {
            filterMap.computeIfAbsent(relationFilter.getName(), k -> new HashMap<>())
                    .computeIfAbsent(relationFilter.getCondition(), k -> new ArrayList<>())
                    .addAll(relationFilter.getValues());
        }
        return filterMap;
    }

    private Map<String, Map<String, List<Object>>> getExceptFilterMap() {
        // Same shape as getFilterMap, built from the exclusion list alone.
        Map<String, Map<String, List<Object>>> filterMap = new HashMap<>();
        for (RelationDimensionFilterItem relationFilter : this.exceptRelationFilters) {
            filterMap.computeIfAbsent(relationFilter.getName(), k -> new HashMap<>())
                    .computeIfAbsent(relationFilter.getCondition(), k -> new ArrayList<>())
                    .addAll(relationFilter.getValues());
        }
        return filterMap;
    }

    /**
     * 添加数据模型和维度过滤条件
     * 获取全局语境信息并设置到查询VO中。
     *
     * @return 返回包含全局配置和过滤条件的RuleComputeVO对象
     */
    @Override
    public RuleComputeVO outputRuleComputeVO() {
        RuleComputeVO ruleComputeVO = new RuleComputeVO();
        // The map is passed to RuleUtil.addGlobalFilter before it is set on the VO, so whatever
        // that call adds to it is carried along.
        Map<String, Map<String, List<Object>>> filterMap = this.getFilterMap();
        RuleUtil.addGlobalFilter(filterMap, ruleComputeVO);
        ruleComputeVO.setFilterMap(filterMap);
        return ruleComputeVO;
    }

    @Nullable
    @Override
    public EPDMFilter getEpdmFilter(Map.Entry<String, Map<String, List<Object>>> e) {
        String k = e.getKey();
        Map<String, List<Object>> v = e.getValue();
        EPDMFilter tempFilter = null;
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizmodelId());

        for (Map.Entry<String, List<Object>> entry : v.entrySet()) {
            String conditon = entry.getKey();
            List<Object> value = new ArrayList<>();
            entry.getValue().forEach(val -> {
                value.add(RuleUtil.formatValue(bizModelBean, k, val));
            });

            //in和=统一按in处理，其余条件逐个值用or连接
            if (!FieldConditionEnum.IN.getCondition().equals(conditon)
                    && !FieldConditionEnum.EQUAL.getCondition().equals(conditon)) {
                for (Object item : value) {
                    tempFilter = tempFilter == null ? new EPDMFilter(k, conditon, item)
                            : tempFilter.or(new EPDMFilter(k, conditon, item));
                }
            } else {
                // EQUAL is rewritten as IN. If a field has both IN and EQUAL entries, two IN
                // filters are ORed together.
                conditon = FieldConditionEnum.IN.getCondition();
                tempFilter = tempFilter == null ? new EPDMFilter(k, conditon, value) :
                        tempFilter.or(new EPDMFilter(k, conditon, value));
            }
        }
        return tempFilter;
    }

    @Nullable
    public EPDMFilter getExceptEpdmFilter(Map.Entry<String, Map<String, List<Object>>> e) {
        String k = e.getKey();
        Map<String, List<Object>> v = e.getValue();
        EPDMFilter tempFilter = null;
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizmodelId());

        for (Map.Entry<String, List<Object>> entry : v.entrySet()) {
            String conditon = entry.getKey();
            List<Object> value = new ArrayList<>();
            entry.getValue().forEach(val -> {
                value.add(RuleUtil.formatValue(bizModelBean, k, val));
            });

            //in和=统一按in处理，其余条件逐个值用and连接
            if (!FieldConditionEnum.IN.getCondition().equals(conditon)
                    && !FieldConditionEnum.EQUAL.getCondition().equals(conditon)) {
                for (Object item : value) {
                    tempFilter = tempFilter == null ? new EPDMFilter(k, conditon, item)
                            : tempFilter.and(new EPDMFilter(k, conditon, item));
                }
            } else {
                conditon = FieldConditionEnum.IN.getCondition();
                tempFilter = tempFilter == null ? new EPDMFilter(k, conditon, value) :
                        tempFilter.and(new EPDMFilter(k, conditon, value));
            }
        }
        return tempFilter;
    }

    @NotNull
    private Map<String, BizModelFieldBean> getRelationFieldNumbers() {
        // The map is rebuilt from the model cache on every call. If two fields share a number, the
        // one seen last in HashMap iteration wins.
        Map<Long, BizModelFieldBean> relationFieldMap = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizmodelId()).getBizModelFieldMap();
        Map<String, BizModelFieldBean> relationFiledNumbers = new HashMap<>();
        relationFieldMap.forEach((k, v) -> {
            BizModelFieldBean bean = relationFiledNumbers.put(v.getNumber(), v);
        });
        return relationFiledNumbers;
    }

}

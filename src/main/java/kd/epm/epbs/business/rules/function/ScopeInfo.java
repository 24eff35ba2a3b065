/*
 * Builds and combines dimension filters, each a dimension name with member numbers, for one model
 * and business model, and turns them into EPDMFilter or QFilter queries. scope, scopeIgnoreContext
 * and except collect their arguments (other ScopeInfo objects, ScriptMember objects, lists of
 * them) into a name-to-members map through merge, then join that map with this instance's filters.
 * Dimension names and member sets come from EpbsModelCacheHelper, keyed by modelId and bizmodelId,
 * so both must be set before any of these calls. outputEpdmFilter goes through getFilterMap,
 * transform2RelationFilters and getEpdmFilter: dimensions are ANDed and the conditions within a
 * dimension are ORed.
 */
package kd.epm.epbs.business.rules.function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.rules.core.ScriptMember;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.models.RuleComputeVO;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dimension filter (inclusive by default).
 */
public class ScopeInfo {

    protected static final Log LOG = LogFactory.getLog(ScopeInfo.class);

    /**
     * except, mergeReduce and parserScopeExpr add to this collection, so it must be mutable, like
     * this default list or a list passed to a constructor.
     */
    private Collection<DimensionFilterItem> filters = new ArrayList<>();
    private long modelId;
    private long bizmodelId;
    /**
     * Read only by scope(List), which treats a false value as "all members except these".
     */
    private boolean isInclude = true;
    public ScopeInfo() {
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizmodelId() {
        return bizmodelId;
    }

    public void setBizmodelId(long bizmodelId) {
        this.bizmodelId = bizmodelId;
    }

    public ScopeInfo(long modelId, long bizmodelId) {
        this.modelId = modelId;
        this.bizmodelId = bizmodelId;
    }

    public ScopeInfo(long modelId, long bizmodelId,Collection<DimensionFilterItem> filters) {
        this.modelId = modelId;
        this.bizmodelId = bizmodelId;
        this.filters = filters;
    }

    public ScopeInfo(Collection<DimensionFilterItem> filters) {
        this.filters = filters;
    }

    /**
     * Collections.singleton is immutable, so scopes built here must not be passed through the
     * methods that add filters in place.
     */
    public ScopeInfo(DimensionFilterItem filter) {
        this.filters = Collections.singleton(filter);
    }

    public ScopeInfo(DimensionFilterItem filter, boolean isInclude) {
        this(filter);
        this.isInclude = isInclude;
    }
    public ScopeInfo(Collection<DimensionFilterItem> filters, boolean isInclude) {
        this(filters);
        this.isInclude = isInclude;
    }
    public void setInclude(boolean include) {
        isInclude = include;
    }
    public final Collection<DimensionFilterItem> getFilters() {
        return filters;
    }

    /**
     * Renders each filter as name:[v1,v2], joined by commas.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ScopeInfo{");
        StringJoiner sj=new StringJoiner(",");
        if (filters != null) {
            filters.forEach(f -> sj.add(String.format("%s:[%s]", f.getName(), String.join(",", f.getValues()))));
        }
        sb.append(sj).append('}');
        return sb.toString();
    }

    public ScopeInfo and(Object... anys) {
        return scope(anys);
    }


    /**
     * Folds the given scopes in order into one new scope. Include scopes append their values to
     * the dimension's list, so duplicates are kept, and include filters with no values add
     * nothing. Exclude scopes seed a dimension with all its business-model members only when that
     * dimension is not yet in the map, then remove the listed values. Order therefore matters.
     * Include Entity [A,B] followed by exclude [B] gives [A]. Exclude [B] first, on members A, B
     * and C, gives A and C, and a later include [B] then appends B again. Cache lookups use this
     * instance's ids, not each argument's.
     */
    public ScopeInfo scope(List<ScopeInfo> scopeInfos) {
        Map<String, List<String>> dim2Values = new LinkedHashMap<>();
        scopeInfos.forEach(scopeInfo -> {
            scopeInfo.getFilters().forEach(dimensionFilterItem -> {
                if (scopeInfo.isInclude) {
                    if (CollectionUtils.isNotEmpty(dimensionFilterItem.getValues())) {
                        dim2Values.computeIfAbsent(dimensionFilterItem.getName(), k -> new ArrayList<>()).addAll(dimensionFilterItem.getValues());
                    }
                } else {
                    dim2Values.computeIfAbsent(dimensionFilterItem.getName(),
                            k -> {
                                EpbsModelCache emrModelCache = EpbsModelCacheHelper.get(getModelId());
                                Set<MemberBean> bizModelAllDimMembers = emrModelCache.getBizModelAllDimMembers(getBizmodelId(), dimensionFilterItem.getName());
                                Set<String> allMembers = bizModelAllDimMembers.stream().map(memberBean -> memberBean.getNumber()).collect(Collectors.toSet());
                                return new ArrayList<>(allMembers);
                            }
                    ).removeAll(dimensionFilterItem.getValues());
                }
            });
        });
        List<DimensionFilterItem> scopeFilters = new ArrayList<>();
        dim2Values.forEach((k, v) -> {
            scopeFilters.add(new DimensionFilterItem(k, v));
        });
        return new ScopeInfo(getModelId(), getBizmodelId(), scopeFilters);
    }
    /**
     * Strict variant: unknown dimension names in the arguments raise a RuleException.
     */
    public ScopeInfo scope(Object... anys) {
        return scopeIfMissing(false,anys);
    }
    /**
     * Lenient variant: unknown dimension names are dropped, and existing filters with values take
     * priority over argument values.
     */
    public ScopeInfo scopeIgnoreContext(Object... anys) {
        return scopeIfMissing(true, anys);
    }

    /**
     * Builds a new scope and leaves this one unchanged. Existing filters come first, in their own
     * order, followed by dimensions that appear only in the arguments, in HashMap order.
     */
    protected ScopeInfo scopeIfMissing(boolean skipMissingDim,Object... anys) {
        Map<String, Set<String>> tempMap = new HashMap<>(16);
        // A single Object[] argument, such as a varargs array passed through whole, is unwrapped
        // so its elements are merged one by one.
        if (anys.length == 1 && anys[0] instanceof Object[]) {
            Object[] items = (Object[]) anys[0];
            merge(items, tempMap);
        } else {
            merge(anys, tempMap);
        }
        List<DimensionFilterItem> tempFilter = new ArrayList<>(tempMap.size());
        for (DimensionFilterItem filter : filters) {
            tempMap.putIfAbsent(filter.getName(), new HashSet<>());
            // When this scope has Entity [A] and the arguments give Entity [B], the strict path
            // yields [A,B], while this path yields [A]. If the existing filter is empty, the
            // argument values are used.
            if (skipMissingDim) {
                if (CollectionUtils.isNotEmpty(filter.getValues())) {
                    tempMap.put(filter.getName(), new HashSet<>(filter.getValues()));
                }
            } else {
                tempMap.get(filter.getName()).addAll(filter.getValues());
            }
            // Removing the entry leaves only dimensions that are new from the arguments. Those are
            // the only names checked against the business model below, so names from existing
            // filters are not validated.
            Set<String> values = tempMap.remove(filter.getName());
            tempFilter.add(new DimensionFilterItem(filter.getName(), new ArrayList(values)));
        }
        Map<Long, DimensionBean> dimensionMap = EpbsModelCacheHelper.get(getModelId()).getDimensionMap();
        BizModelBean bizModelBean=EpbsModelCacheHelper.get(getModelId()).getBizModelById(getBizmodelId());
        Set<Long> dimensions = bizModelBean.getDimensions();
        // Holds both the full number and the short number of each business-model dimension, so
        // arguments may name a dimension either way.
        List<String> dimensionNumbers = new ArrayList<>();
        dimensions.forEach(id -> {
            if (dimensionMap.containsKey(id)) {
                dimensionNumbers.add(dimensionMap.get(id).getNumber());
                dimensionNumbers.add(dimensionMap.get(id).getShortNumber());
            }
        });
        tempMap.forEach((key, value) -> {
            if (dimensionNumbers.contains(key)) {
                tempFilter.add(new DimensionFilterItem(key, new ArrayList(value)));
            } else {
                // The message is formatted with the unknown dimension name.
                if (!skipMissingDim) {
                    throw new RuleException(String.format(ResManager.loadKDString("\u7ef4\u5ea6\u201c%s\u201d\u4e0d\u5b58\u5728\u3002", "ScopeInfo_10", "epm-epbs-business"), key));
                }
            }
        });
        return new ScopeInfo(getModelId(), getBizmodelId(), tempFilter);
    }
    /**
     * Changes this scope in place and returns it. A dimension that already has a filter loses the
     * excluded members from that filter's values. Only the first filter with that name is changed.
     * A dimension with no filter gains one holding all of its business-model members minus the
     * excluded ones. If Entity has members A, B and C and no filter, except(B) adds Entity [A,C].
     * The result can be an empty list.
     */
    public ScopeInfo except(Object... anys) {
        Map<String, Set<String>> exceptMap = new HashMap<>(16);
        if (anys.length == 1 && anys[0] instanceof Object[]) {
            Object[] items = (Object[]) anys[0];
            merge(items, exceptMap);
        } else {
            merge(anys, exceptMap);
        }
        for (Map.Entry<String, Set<String>> filter : exceptMap.entrySet()) {
            DimensionFilterItem inFilter = null;
            Set<String> src = new HashSet<>(filter.getValue());
            for (DimensionFilterItem in : getFilters()) {
                if (!in.getName().equals(filter.getKey())) {
                    continue;
                }
                inFilter = in;
                // Sets drop duplicate values and do not keep their order.
                Set<String> tar = new HashSet<>(in.getValues());
                tar.removeAll(src);
                inFilter.setValues(new ArrayList<>(tar));

                in.setValues(new ArrayList<>(tar));
                break;
            }
            if (inFilter == null) {
                Set<MemberBean> allDimMembers = EpbsModelCacheHelper.get(getModelId()).getBizModelAllDimMembers(getBizmodelId(), filter.getKey());
                List<String> allDimMemberNumbers = allDimMembers.stream().map(BaseBean::getNumber).collect(Collectors.toList());
                Collection<String> inFilterMemebers=CollectionUtils.subtract(allDimMemberNumbers, src);
                DimensionFilterItem item = new DimensionFilterItem(filter.getKey(), new ArrayList((inFilterMemebers)));
                filters.add(item);
            }
        }
        return this;
    }
    /**
     * Null entries are skipped. List elements are cast to ScriptMember, so any other element type
     * fails with a ClassCastException. Anything of an unlisted type raises a RuleException.
     */
    private void merge(Object[] anys, Map<String, Set<String>> tempMap)  {
        for (Object any : anys) {
            if (any == null) {
                continue;
            }
            if (any instanceof ScopeInfo) {
                mergeWithScopeInfo(tempMap, (ScopeInfo) any);
            } else if (any instanceof ScriptMember) {
                mergeWithScriptMember(tempMap, (ScriptMember) any);
            } else if (any instanceof List) {
                ((List<?>) any).forEach(item -> {
                    // Each list element must be a ScriptMember.
                    mergeWithScriptMember(tempMap, (ScriptMember) item);
                });
            } else if(any instanceof RelationDimensionFilterItem) {
                // Adds nothing to tempMap; it only decides whether this argument type is allowed.
                mergeWithRelationScopeInfo((RelationDimensionFilterItem)any);
            } else {
                // The message is formatted with the argument's class.
                throw new RuleException(String.format(ResManager.loadKDString("SCOPE\u51fd\u6570\u7684\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165\u53c2\u6570\u662f\u5426\u6ee1\u8db3\u8981\u6c42\u3002", "ScopeInfo_5", "epm-epbs-business"), any == null ? null : any.getClass()));
            }
        }

    }

    /**
     * In this class a RelationDimensionFilterItem is allowed only when this instance is a
     * RelationScopeInfo, and then it is simply ignored; in every other case it raises the same
     * error as an unknown argument type.
     */
    protected void mergeWithRelationScopeInfo(RelationDimensionFilterItem any) {
        if (this instanceof RelationScopeInfo) {
            return;
        }
        throw new RuleException(String.format(ResManager.loadKDString("SCOPE\u51fd\u6570\u7684\u53c2\u6570\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165\u53c2\u6570\u662f\u5426\u6ee1\u8db3\u8981\u6c42\u3002", "ScopeInfo_5", "epm-epbs-business"), any == null ? null : any.getClass()));
    }

    /**
     * Unions each filter's values into the map under the filter's name; the argument's isInclude
     * flag is not consulted.
     */
    private void mergeWithScopeInfo(Map<String, Set<String>> tempMap, ScopeInfo scopeInfo) {
        for (DimensionFilterItem filter : scopeInfo.getFilters()) {
            List<String> values = filter.getValues();
            String dimName = filter.getName();
            tempMap.putIfAbsent(dimName, new HashSet<>());
            tempMap.get(dimName).addAll(values);
        }
    }

    /**
     * Keys by the member's dimension number, not its short number.
     */
    private static void mergeWithScriptMember(Map<String, Set<String>> tempMap, ScriptMember scriptMember) {
        String dimName = scriptMember.getDimension().getNumber();
        tempMap.putIfAbsent(dimName, new HashSet<>());
        tempMap.get(dimName).add(scriptMember.getNumber());
    }
    /**
     * The new scope has modelId and bizmodelId of 0, and scope uses those ids for its cache
     * lookup.
     */
    public static ScopeInfo create(Object... scopeInfo) {
        ScopeInfo newScopeInfo = new ScopeInfo();
        newScopeInfo = newScopeInfo.scope(scopeInfo);
        return newScopeInfo;
    }


    /**
     * Changes this scope in place: each dimension already present keeps its own values, and later
     * scopes only add dimensions that are still missing. This {Entity:[A]} merged with
     * {Entity:[B], Account:[X]} gives {Entity:[A], Account:[X]}.
     */
    public ScopeInfo mergeReduce(ScopeInfo... infos) {
        for (ScopeInfo s : infos) {
            mergeReduceFilter(this, s);
        }
        return this;
    }

    /**
     * The set of names is filled from scope1 before scope2 is read, so every dimension already in
     * scope1 is skipped.
     */
    private void mergeReduceFilter(ScopeInfo scope1, ScopeInfo scope2) {
        Collection<DimensionFilterItem> filters1 = scope1.getFilters();
        Collection<DimensionFilterItem> filters2 = scope2.getFilters();
        Set<String> dimNames = new HashSet<>(filters1.size());
        filters1.forEach(f -> {
            dimNames.add(f.getName());
        });
        filters2.forEach(f -> {
            if (!dimNames.contains(f.getName())) {
                filters1.add(new DimensionFilterItem(f.getName(), f.getValues()));
            }
        });
    }
    /**
     * Maps each filter to an IN condition. A later filter with the same name replaces an earlier
     * one, because of HashMap.put; null or empty input gives an empty list.
     */
    protected List<RelationDimensionFilterItem> transform2RelationFilters(Collection<DimensionFilterItem> filters) {
        if (CollectionUtils.isEmpty(filters)) {
            return new ArrayList<>();
        }
        Map<String,List<String>> scopeMap = new HashMap<>(filters.size());
        for (DimensionFilterItem filter : filters) {
            scopeMap.put(filter.getName(), filter.getValues());
        }
        List<RelationDimensionFilterItem> relationDimensionFilterItems = new ArrayList<>();
        scopeMap.forEach((k, v) -> {
            relationDimensionFilterItems.add(new RelationDimensionFilterItem(k, FieldConditionEnum.IN,v));
        });
        return relationDimensionFilterItems;
    }

    public boolean isInclude() {
        return isInclude;
    }

    /**
     * Adds a filter for each dimension@member pair parsed from the expression.
     */
    public void parserScopeExpr(long modelId, String expression) {
        // Only entries recognised as dimensions are added, each as a single-member filter. The
        // modelId argument selects the cache, while the business model comes from this instance.
        Map<String, Map<String, String>> map = parseDimStr(modelId, expression);
        map.get("dim").forEach((key, val) -> {
            this.getFilters().add(new DimensionFilterItem(key,Collections.singletonList(val)));
        });
    }

    /**
     * Returns two maps under "dim" and "not_dim". Each pair is "dimension@member" and pairs are
     * separated by commas. A later pair for the same dimension overwrites an earlier one. A blank
     * expression gives two empty maps, although the cache is still read first.
     */
    public Map<String, Map<String,String>> parseDimStr(long modelId, String expression) {
        Map<String, Map<String,String>> type2Condition = new HashMap<>();
        type2Condition.put("dim",new HashMap<>());
        type2Condition.put("not_dim",new HashMap<>());
        // Maps short dimension numbers to full numbers.
        Map<String, String> shortNums = EpbsModelCacheHelper.get(modelId).getShortDimNum2DimNum();
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(getBizmodelId());
        if (StringUtils.isNotBlank(expression)) {
            Map<String,String> dimMap = new HashMap<>(4);
            Map<String,String> notDimMap = new HashMap<>(4);
            // For cube(...), only the part after the first comma is kept, and within it the text
            // between the first pair of single quotes.
            if(expression.startsWith("cube(")) {
                expression = org.apache.commons.lang3.StringUtils.substringBetween(expression.split(",",2)[1],"'");
            }
            // For v('D1@m1,D2@m2'), the text inside the quotes, D1@m1,D2@m2, is what gets split
            // below.
            if(expression.startsWith("v(")) {
                expression = org.apache.commons.lang3.StringUtils.substringBetween(expression,"'");
            }
            String[] dims = expression.split(",");
            for (String temp : dims) {
                // The split limit of 2 keeps any later '@' inside the member part.
                String[] split = temp.split("@", 2);
                if(split.length<2) {
                    throw new RuleException(String.format(ResManager.loadKDString("\u7ef4\u5ea6\u6210\u5458\u201c%s\u201d\u683c\u5f0f\u9519\u8bef\uff0c\u683c\u5f0f\u4e3a\u7ef4\u5ea6@\u6210\u5458\u3002", "ScopeInfo_17", "epm-epbs-business"), temp));
                }
                String dim = split[0].trim();
                String mem = split[1].trim();
                String key = null;
                // A full dimension number is used as it is, and a short number is turned into its
                // full number. Any other name is not treated as a dimension.
                if(shortNums.containsValue(dim)) {
                    key = dim;
                }else if(shortNums.containsKey(dim)) {
                    key = shortNums.get(dim);
                }
                if (key != null) {
                    List<MemberBean> memberCollection = bizModelBean.getBizModelDim(key).getMembers();
                    MemberBean memberBean = null;
                    for (MemberBean v : memberCollection) {
                        if(mem.equals(v.getNumber())) {
                            memberBean = v;
                            break;
                        }
                    }
                    // The member must exist in the business model's members for that dimension;
                    // otherwise a RuleException is thrown, formatted with the business model
                    // number and the member.
                    if(memberBean == null) {
                        throw new RuleException(String.format(ResManager.loadKDString("\u5f53\u524d\u6a21\u578b\u201c%1$s\u201d\u4e2d\u6ca1\u6709\u5305\u542b\u6210\u5458\u7f16\u7801\u201c%2$s\u201d\u3002", "ScopeInfo_16", "epm-epbs-business"), bizModelBean.getNumber(), mem));
                    }
                    dimMap.put(key, mem);
                }else{
                    // Non-dimension names are handed to this hook, which does nothing here, so
                    // such pairs are dropped.
                    parseNotDimField(dim,mem,notDimMap,bizModelBean);
                }
            }
            type2Condition.get("dim").putAll(dimMap);
            type2Condition.get("not_dim").putAll(notDimMap);
        }
        return type2Condition;
    }

    /**
     * Hook for subclasses; the base class leaves notDimMap unchanged.
     */
    protected void parseNotDimField(String dim, String mem, Map<String, String> notDimMap,BizModelBean bizModelBean) {
        //ignore
    }

    /**
     * Always throws in this class.
     */
    public ScopeInfo join(Object... anys) {
        throw new RuleException(ResManager.loadKDString("\u4f7f\u7528JOIN\u51fd\u6570\u5173\u8054\u67e5\u8be2\u8303\u56f4\u65f6\uff0c\u8981\u6c42SCOPE\u51fd\u6570\u548cJOIN\u51fd\u6570\u7684\u6570\u636e\u6a21\u578b\u5747\u662f\u5173\u7cfb\u6a21\u578b\u3002", "ScopeInfo_14", "epm-epbs-business"));
    }

    /**
     * ANDs the per-dimension filters; returns null when there are no filters, so getQFilter needs
     * at least one filter.
     */
    public EPDMFilter outputEpdmFilter() {
        Map<String, Map<String, List<Object>>> filterMap = getFilterMap();
        EPDMFilter epdmFilter = null;
        for (Map.Entry<String, Map<String, List<Object>>> e : filterMap.entrySet()) {
            EPDMFilter tempFilter = getEpdmFilter(e);
            epdmFilter = epdmFilter == null ? tempFilter : epdmFilter.and(tempFilter);
        }
        return epdmFilter;
    }

    /**
     * Groups values by dimension and then by condition string; here every condition comes from
     * transform2RelationFilters and is therefore IN.
     */
    @NotNull
    protected Map<String, Map<String, List<Object>>> getFilterMap() {
        Map<String,Map<String,List<Object>>> filterMap = new HashMap<>();
        List<RelationDimensionFilterItem> relationDimensionFilterItems = transform2RelationFilters(getFilters());
        for (RelationDimensionFilterItem relationFilter : relationDimensionFilterItems) {
            filterMap.computeIfAbsent(relationFilter.getName(), k -> new HashMap<>())
                    .computeIfAbsent(relationFilter.getCondition(), k -> new ArrayList<>()).addAll(relationFilter.getValues());
        }
        return filterMap;
    }

    public RuleComputeVO outputRuleComputeVO() {
        return new RuleComputeVO();
    }

    /**
     * IN and EQUAL values become one IN filter per condition key. Every other condition gets one
     * filter per value. All of them are ORed together, so {in:[A,B]} gives a single IN filter on A
     * and B, and a condition with values a and b gives f(a) or f(b). An empty map gives null.
     */
    @Nullable
    public EPDMFilter getEpdmFilter(Map.Entry<String, Map<String, List<Object>>> e) {
        String k = e.getKey();
        Map<String, List<Object>> v = e.getValue();
        EPDMFilter tempFilter = null;
        for (Map.Entry<String, List<Object>> entry : v.entrySet()) {
            String conditon = entry.getKey();
            // The copy keeps the EPDMFilter from sharing the map's list.
            List<Object>value = new ArrayList<>(entry.getValue());
            if (FieldConditionEnum.IN.getCondition().equals(conditon) || FieldConditionEnum.EQUAL.getCondition().equals(conditon)) {
                conditon = FieldConditionEnum.IN.getCondition();
                tempFilter = tempFilter == null ? new EPDMFilter(k, conditon, value) : tempFilter.or(new EPDMFilter(k, conditon, value));
            } else {
                for (Object item : value) {
                    tempFilter = tempFilter == null ? new EPDMFilter(k, conditon, item) : tempFilter.or(new EPDMFilter(k, conditon, item));
                }
            }
        }
        return tempFilter;
    }

    /**
     * Delegates to outputEpdmFilter, then calls toQFilter with false.
     */
    public QFilter getQFilter() {
        return this.outputEpdmFilter().toQFilter(false);
    }
}

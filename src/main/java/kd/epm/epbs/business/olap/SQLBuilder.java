/*
 * Mutable, serializable description of a multidimensional query: catalog, model id, selected
 * dimension keys, per-dimension member filters, lazy filters, a chained row filter, measures and
 * option flags. Callers fill it through the add, replace, merge, and and or methods, may call
 * checkSelf to require a catalog and a selected field, and read it back through getters that
 * return the live collections. Filters are an ordered list of (dimension, values) pairs, so one
 * dimension can appear twice; lookup and replacement act on the first match.
 */
package kd.epm.epbs.business.olap;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.epm.epbs.business.olap.exception.MDQueryException;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ToStringHelper;

public class SQLBuilder implements Serializable {

    private static final long serialVersionUID = 1L;
    private String cubecatalog;
    private long modelId;
    private List<String> selector = new LinkedList<>();
    /**
     * addFilter appends without checking whether the key already has an entry.
     */
    private List<Pair<String, String[]>> filters = new ArrayList<>();
    private Map<String, Set<ISqlLazyFilter>> lazyFilter = new HashMap<>(8);
    /**
     * Stays null until the first addRowLazyFilter; later filters are and-chained onto it.
     */
    private IRowLazyFilter rowLazyFiler = null;
    private List<String> measures = new LinkedList<>();
    private int top = -1;
    private boolean isIncludeNull = false;
    private boolean excludeNullData = false;
    private boolean isCancel = false;
    private boolean isOnlyNumber = false;
    private boolean excludeDynaData = false;
    private boolean isCheckPar_Son = true;
    private boolean includeDynamicMemberWhenNullFilter = false;
    private boolean excludeNullOrDefault = false;
    private Map<String, String> measureFilter;
    private boolean mddx;

    /**
     * 缺省存在这个CTOR
     */
    protected SQLBuilder() {
    }

    public SQLBuilder(String catalog) {
        this.cubecatalog = catalog;
    }

    public String getCubecatalog() {
        return cubecatalog;
    }

    protected void setCubecatalog(String cubecatalog) {
        this.cubecatalog = cubecatalog;
    }

    public boolean isExcludeNullData() {
        return excludeNullData;
    }

    public void setExcludeNullData(boolean excludeNullData) {
        this.excludeNullData = excludeNullData;
    }

    public void setIncludeDynamicMemberWhenNullFilter(boolean includeDynamicMemberWhenNullFilter) {
        this.includeDynamicMemberWhenNullFilter = includeDynamicMemberWhenNullFilter;
    }

    public boolean getIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }

    /**
     * Each key is checked against the current list, and a duplicate throws MDQueryException, but
     * keys earlier in the same call stay added. For example, with [a] selected,
     * addSelectField("b", "a") leaves [a, b] and then throws.
     */
    public void addSelectField(String... dimKeys) {
        for (String f : dimKeys) {
            if (selector.contains(f)) {
                throw new MDQueryException(String.format("set repeated field:%s", f));
            } else {
                selector.add(f);
            }
        }
    }

    public String[] getSelectField() {
        return selector.toArray(new String[0]);
    }

    public void addFilter(String dimKey, String... values) {
        filters.add(Pair.onePair(dimKey, values));
    }

    /**
     * The first filter is stored as is and each later one is wrapped as current.and(filter), so
     * filters run in the order added. A later one is reached only when all earlier ones match, and
     * a null passed once a filter exists fails in requireNonNull.
     */
    public void addRowLazyFilter(IRowLazyFilter filter) {
        rowLazyFiler = (rowLazyFiler == null) ? filter : rowLazyFiler.and(filter);
    }

    public IRowLazyFilter getRowLazyFiler() {
        return rowLazyFiler;
    }

    public void addLazyFilter(String dimKey, ISqlLazyFilter filter) {
        // compute creates a HashSet for a new key and adds to the existing set otherwise; adding
        // an equal filter twice leaves one entry.
        this.lazyFilter.compute(dimKey, (k, v) -> {
            Set<ISqlLazyFilter> set = null;
            if (v == null) {
                set = new HashSet<>();
                set.add(filter);
            } else {
                set = v;
                set.add(filter);
            }
            return set;
        });
    }

    public Map<String, Set<ISqlLazyFilter>> getLazyFilter() {
        return lazyFilter;
    }

    public boolean containFilter(String dimKey) {
        return getFilter(dimKey) != null;
    }

    /**
     * Only the first entry for dimKey is replaced, and it keeps its position in the list; if there
     * is none, the pair is appended.
     */
    public void replaceOrAddFilter(String dimKey, String... values) {
        boolean isReplace = false;
        for (int i = 0; i < filters.size(); i++) {
            if (dimKey.equals(this.filters.get(i).p1)) {
                this.filters.set(i, Pair.onePair(this.filters.get(i).p1, values));
                isReplace = true;
                break;
            }
        }
        if (!isReplace) {
            this.addFilter(dimKey, values);
        }
    }

    /**
     * Existing values are added into the caller's filterValues set, which changes in place, and
     * the union replaces the first matching entry. For example, existing [a, b] merged with {b, c}
     * gives a, b, c in the set's iteration order.
     */
    public void mergeOrAddFilter(String dimKey, Set<String> filterValues) {
        boolean isReplace = false;
        for (int i = 0; i < filters.size(); i++) {
            if (dimKey.equals(this.filters.get(i).p1)) {
                filterValues.addAll(Arrays.asList(this.filters.get(i).p2));
                this.filters.set(i, Pair.onePair(this.filters.get(i).p1, filterValues.toArray(new String[0])));
                isReplace = true;
                break;
            }
        }
        if (!isReplace) {
            this.addFilter(dimKey, filterValues.toArray(new String[0]));
        }
    }

    /**
     * Intersects with the first entry for dimKey and changes the caller's set through retainAll.
     * For example, existing [a, b] and {b, c} leave [b], while disjoint values leave an empty
     * array that makes isInValidQuery true; with no entry, the values are added unchanged.
     */
    public void andFilter(String dimKey, Set<String> filterValues) {
        if (this.containFilter(dimKey)) {
            String[] values = this.getFilter(dimKey).p2;
            filterValues.retainAll(Sets.newHashSet(values));
            this.replaceOrAddFilter(dimKey, filterValues.toArray(new String[0]));
        } else {
            this.addFilter(dimKey, filterValues.toArray(new String[0]));
        }
    }

    /**
     * True when any filter has no values, as an intersection with nothing in common produces; an
     * empty filter list gives false.
     */
    public boolean isInValidQuery() {
        return filters.stream().anyMatch(f -> f.p2.length == 0);
    }

    public void orFilter(String dimKey, Set<String> filterValues) {
        this.mergeOrAddFilter(dimKey, filterValues);
    }

    public List<Pair<String, String[]>> getFilters() {
        return filters;
    }

    /**
     * Linear search that returns the first pair whose key equals dimNum, or null; containFilter
     * relies on the null.
     */
    public Pair<String, String[]> getFilter(String dimNum) {
        return this.filters
            .stream()
            .filter(f -> f.p1.equals(dimNum))
            .findFirst()
            .orElse(null);
    }

    /**
     * The duplicate check works like addSelectField: measures before the repeated one in the same
     * call remain.
     */
    public void addMeasures(String... measures) {
        for (String m : measures) {
            if (this.measures.contains(m)) {
                throw new MDQueryException(String.format("set repeated measure:%s", m));
            } else {
                this.measures.add(m);
            }
        }
    }


    public String[] getMeasures() {
        // With no measures added, this falls back to the single FMONEY column, so the result
        // always holds at least one measure.
        return measures.isEmpty() ? new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()} : measures.toArray(new String[0]);
    }

    /**
     * Clears only selections, filters and measures; catalog, model id, lazy and row filters, top
     * and all flags keep their values.
     */
    public void reset() {
        selector.clear();
        filters.clear();
        measures.clear();
    }

    /**
     * @description  自己检查自己简单准确性
     */
    public void checkSelf() {
        // Passes only when the catalog is non-empty and at least one field is selected; otherwise
        // the exception message carries the full builder state.
        if (!StringUtils.isEmpty(this.cubecatalog) && (!selector.isEmpty())) {
        } else {
            throw new MDQueryException(String.format("SQLBuilder is not complete SQL:%s", ToStringHelper.deepToString(this)));
        }
    }

    public int getTop() {
        return top;
    }

    @Override
    public String toString() {
        return ToStringHelper.deepToString(this);
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean isIncludeNull() {
        return isIncludeNull;
    }

    public void setIncludeNull(boolean isIncludeNull) {
        this.isIncludeNull = isIncludeNull;
    }

    public void setCancel(boolean cancel) {
        this.isCancel = cancel;
    }


    public boolean isCancel() {
        return isCancel;
    }

    public boolean isOnlyNumber() {
        return isOnlyNumber;
    }

    public void setOnlyNumber(boolean isOnlyNumber) {
        this.isOnlyNumber = isOnlyNumber;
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
        this.isCheckPar_Son = checkPar_Son;
    }

    public boolean isExcludeNullOrDefault() {
        return excludeNullOrDefault;
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Keeps the passed list itself, so later add and replace calls change the caller's list.
     */
    public void setFilters(List<Pair<String, String[]>> filters) {
        this.filters = filters;
    }

    public List<String> getSelector() {
        return selector;
    }

    public void setSelector(List<String> selector) {
        this.selector = selector;
    }

    public Map<String, String> getMeasureFilter() {
        return measureFilter;
    }

    public void setMeasureFilter(Map<String, String> measureFilter) {
        this.measureFilter = measureFilter;
    }

    public boolean isMddx() {
        return mddx;
    }

    public void setMddx(boolean mddx) {
        this.mddx = mddx;
    }
}

// Stand-in for the OLAP client API: a query of cells by dimensions, measures and member filters.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each row read back holds the measures first, in their order, then the members of the
 * dimensions, in theirs.
 */
public class SelectCommandInfo extends CommandInfo {
    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private final List<DimensionFilterItem> filter = new ArrayList<>();
    private int top;
    private boolean excludeNull;
    private boolean excludeDynamicCalcResult;
    private boolean includeDynamicMemberWhenNullFilter;
    private boolean excludeNullOrDefault;

    public void addDims(String[] dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public void addMeasures(String[] measures) {
        this.measures.addAll(Arrays.asList(measures));
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = new ArrayList<>(dimensions);
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = new ArrayList<>(measures);
    }

    public void addFilter(String name, String[] values) {
        filter.add(new DimensionFilterItem(name, new ArrayList<>(Arrays.asList(values))));
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean getExcludeNull() {
        return excludeNull;
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public boolean getExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public boolean getIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }

    public void setIncludeDynamicMemberWhenNullFilter(boolean includeDynamicMemberWhenNullFilter) {
        this.includeDynamicMemberWhenNullFilter = includeDynamicMemberWhenNullFilter;
    }

    public boolean getExcludeNullOrDefault() {
        return excludeNullOrDefault;
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    @Override
    public String toString() {
        return "select " + measures + " by " + dimensions + " where " + filter + (top > 0 ? " top " + top : "")
                + (excludeNull ? " excludeNull" : "") + (excludeDynamicCalcResult ? " excludeDynamicCalcResult" : "");
    }
}

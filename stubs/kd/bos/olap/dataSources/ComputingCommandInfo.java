// Stand-in for the OLAP client API: a calculation assigning expressions to cells inside a scope of member filters.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ComputingCommandInfo extends CommandInfo {
    private String mainMeaName;
    private List<IExpressionItem> expressionItems = new ArrayList<>();
    private List<DimensionFilterItem> filter = new ArrayList<>();
    private boolean fullComputeMode = true;

    public String getMainMeaName() {
        return mainMeaName;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    public List<IExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public void setExpressionItems(List<IExpressionItem> expressionItems) {
        this.expressionItems = expressionItems;
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void setFilter(Collection<DimensionFilterItem> filter) {
        this.filter = filter == null ? new ArrayList<>() : new ArrayList<>(filter);
    }

    public void addFilter(String name, String[] values) {
        filter.add(new DimensionFilterItem(name, new ArrayList<>(Arrays.asList(values))));
    }

    public boolean isFullComputeMode() {
        return fullComputeMode;
    }

    public void setFullComputeMode(boolean fullComputeMode) {
        this.fullComputeMode = fullComputeMode;
    }

    @Override
    public String toString() {
        return "compute " + expressionItems + " where " + filter + (mainMeaName == null ? "" : " measure " + mainMeaName);
    }
}

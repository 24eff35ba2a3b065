// Stand-in for the OLAP client API: a filter keeping the named dimension to the listed members.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class DimensionFilterItem {
    private String name;
    private List<String> values;

    public DimensionFilterItem() {
        this.values = new ArrayList<>();
    }

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return name + " in " + values;
    }
}

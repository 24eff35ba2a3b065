// Stand-in for the OLAP client API: a named aggregation shield rule listing the dimensions it shields.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class AggShieldRuleBlackListMetadataItem extends MetadataItem {
    private List<String> dimensionList = new ArrayList<>();

    public AggShieldRuleBlackListMetadataItem(String name) {
        setName(name);
    }

    public List<String> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<String> dimensionList) {
        this.dimensionList = dimensionList;
    }

    @Override
    public String toString() {
        return getName() + dimensionList;
    }
}

// Stand-in for the OLAP client API: a member in a metadata command, with its children's aggregation factors and its aggregation shield rule.
package kd.bos.olap.dataSources;

import java.util.List;

public class MemberMetadataItem extends MetadataItem {
    private List<AggFactorMetadataItem> factors;
    private String memberAggShieldRule;

    public List<AggFactorMetadataItem> getFactors() {
        return factors;
    }

    public void setFactors(List<AggFactorMetadataItem> factors) {
        this.factors = factors;
    }

    public String getMemberAggShieldRule() {
        return memberAggShieldRule;
    }

    public void setMemberAggShieldRule(String memberAggShieldRule) {
        this.memberAggShieldRule = memberAggShieldRule;
    }
}

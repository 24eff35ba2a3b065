// Stand-in for the OLAP client API: a child member and the factor it adds to its parent with (1 adds, -1 subtracts, 0 ignores).
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem extends MetadataItem {
    private final int factor;

    public AggFactorMetadataItem(String memberName, int factor) {
        setName(memberName);
        this.factor = factor;
    }

    public int getFactor() {
        return factor;
    }

    @Override
    public String toString() {
        return getName() + "*" + factor;
    }
}

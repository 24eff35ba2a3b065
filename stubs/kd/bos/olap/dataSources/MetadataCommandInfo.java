// Stand-in for the OLAP client API: a command creating, altering, dropping or repairing a cube, dimension, member, measure, partition set or aggregation shield rule.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;

/**
 * name is the object itself (a cube, dimension or measure); ownerUniqueName is where it lives:
 * the cube, or "cube.dimension" for members.
 */
public class MetadataCommandInfo extends CommandInfo {
    private CommandTypes action;
    private MetadataTypes metadataType;
    private String name;
    private String ownerUniqueName;
    private final PropertyBag properties = new PropertyBag();
    private final List<MetadataItem> items = new ArrayList<>();
    private OlapDataTypes dataType;
    private String measureAggShieldRule;
    private boolean supportSimpleMember;
    private boolean simpleMemberCaseSensitive;
    private boolean autoCreateSimpleMember;
    private String defaultMemberName;
    private boolean allowNull;
    private final List<String> partitions = new ArrayList<>();

    public CommandTypes getAction() {
        return action;
    }

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerUniqueName() {
        return ownerUniqueName;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    public PropertyBag getProperties() {
        return properties;
    }

    public List<MetadataItem> getItems() {
        return items;
    }

    public OlapDataTypes getDataType() {
        return dataType;
    }

    public void setDataType(OlapDataTypes dataType) {
        this.dataType = dataType;
    }

    public String getMeasureAggShieldRule() {
        return measureAggShieldRule;
    }

    public void setMeasureAggShieldRule(String measureAggShieldRule) {
        this.measureAggShieldRule = measureAggShieldRule;
    }

    public boolean isSupportSimpleMember() {
        return supportSimpleMember;
    }

    public void setSupportSimpleMember(boolean supportSimpleMember) {
        this.supportSimpleMember = supportSimpleMember;
    }

    public boolean isSimpleMemberCaseSensitive() {
        return simpleMemberCaseSensitive;
    }

    public void setSimpleMemberCaseSensitive(boolean simpleMemberCaseSensitive) {
        this.simpleMemberCaseSensitive = simpleMemberCaseSensitive;
    }

    public boolean isAutoCreateSimpleMember() {
        return autoCreateSimpleMember;
    }

    public void setAutoCreateSimpleMember(boolean autoCreateSimpleMember) {
        this.autoCreateSimpleMember = autoCreateSimpleMember;
    }

    public String getDefaultMemberName() {
        return defaultMemberName;
    }

    public void setDefaultMemberName(String defaultMemberName) {
        this.defaultMemberName = defaultMemberName;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public List<String> getPartitions() {
        return partitions;
    }

    public void addPartitions(String[] partitions) {
        this.partitions.addAll(Arrays.asList(partitions));
    }

    @Override
    public String toString() {
        return "MetadataCommandInfo{" + action + " " + metadataType + " name=" + name + ", owner=" + ownerUniqueName
                + ", properties=" + properties + ", items=" + items + "}";
    }
}

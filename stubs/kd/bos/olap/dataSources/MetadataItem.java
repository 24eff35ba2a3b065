// Stand-in for the OLAP client API: one named object in a metadata command.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public abstract class MetadataItem {
    private String name;
    private final PropertyBag properties = new PropertyBag();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PropertyBag getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return name + (properties.asMap().isEmpty() ? "" : properties.toString());
    }
}

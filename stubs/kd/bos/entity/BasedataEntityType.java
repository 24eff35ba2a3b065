// Stand-in for the platform's base-data entity type.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return getProperty("number") != null ? "number" : null;
    }

    public String getNameProperty() {
        return getProperty("name") != null ? "name" : null;
    }

    public kd.bos.dataentity.metadata.ICreateTimeProperty getCreateTimeProperty() {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.dataentity.metadata.ICreateTimeProperty) {
                return (kd.bos.dataentity.metadata.ICreateTimeProperty) p;
            }
        }
        return null;
    }
}

// Stand-in for the platform's entity type (a dynamic type that comes from entity metadata).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The route of the entity's data: its app, else "sys". */
    public String getDBRouteKey() {
        DynamicObjectType p = this;
        while (p.getParent() != null) {
            p = p.getParent();
        }
        String app = p instanceof MainEntityType ? ((MainEntityType) p).getAppId() : null;
        return app != null ? app : "sys";
    }
}

package kd.epm.epbs.business.permission.data;

import java.io.Serializable;

/**
 * One detail of a permission group: the entity and the dimension (or business object) it
 * controls, and its name.
 */
public class AuthSetDetailBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long group;

    private final String entityNumber;

    private final String dimNumber;

    private final String name;

    public AuthSetDetailBean(long group, String entityNumber, String dimNumber, String name) {
        this.group = group;
        this.entityNumber = entityNumber;
        this.dimNumber = dimNumber;
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getName() {
        return name;
    }
}

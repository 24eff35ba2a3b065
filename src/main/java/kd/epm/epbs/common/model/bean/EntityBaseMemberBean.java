package kd.epm.epbs.common.model.bean;

/**
 * The base data of an entity member: whether the entity is an organisation inside the group, whose
 * dealings with other such entities are internal.
 */
public class EntityBaseMemberBean extends BaseMemberBean {

    private static final long serialVersionUID = 1L;

    private final boolean innerOrg;

    public EntityBaseMemberBean(long id, String number, String shortName, boolean innerOrg) {
        super(id, number, shortName);
        this.innerOrg = innerOrg;
    }

    public boolean isInnerOrg() {
        return innerOrg;
    }
}

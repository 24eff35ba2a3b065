package kd.epm.epbs.business.model.member;

/**
 * Reads the members of a period dimension from its member tree entity.
 */
public class PeriodMemberDao extends MemberDao {

    public PeriodMemberDao(String entityName) {
        super(entityName);
    }
}

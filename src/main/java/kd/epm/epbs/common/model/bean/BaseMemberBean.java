package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.model.cache.EpbsMemberCache;

/**
 * The data a member has in all its places: one row of the dimension type's base member entity.
 */
public class BaseMemberBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private String shortName;

    private transient EpbsMemberCache memberCache;

    public BaseMemberBean(long id, String number, String shortName) {
        super(id, number);
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * The member cache of the dimension the member belongs to.
     */
    public EpbsMemberCache getMemberCache() {
        return memberCache;
    }

    public void setMemberCache(EpbsMemberCache memberCache) {
        this.memberCache = memberCache;
    }
}

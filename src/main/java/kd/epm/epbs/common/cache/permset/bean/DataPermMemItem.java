package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.RangeEnum;

/**
 * One member of a grant: the member, its dimension and entity, and the range around it the grant
 * covers.
 */
public class DataPermMemItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long memId;

    private final String dimNum;

    private final String entityNumber;

    private final int scope;

    public DataPermMemItem(long memId, String dimNum, String entityNumber, int scope) {
        this.memId = memId;
        this.dimNum = dimNum;
        this.entityNumber = entityNumber;
        this.scope = scope;
    }

    public long getMemId() {
        return memId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * The stored range; the member alone when the stored index is unknown.
     */
    public RangeEnum getScope() {
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        return range == null ? RangeEnum.ONLY : range;
    }
}

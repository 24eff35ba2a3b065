package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * One permission group of an auth set: its group id (the groupset of the grants made for it) and
 * the dimensions (or business object) it combines, in the order of the group's details.
 */
public class PermDimItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long groupSetId;

    private final String[] dimNums;

    public PermDimItem(long groupSetId, String[] dimNums) {
        this.groupSetId = groupSetId;
        this.dimNums = dimNums;
    }

    public long getGroupSetId() {
        return groupSetId;
    }

    public String[] getDimNums() {
        return dimNums;
    }

    /**
     * The dimensions joined in order, e.g. "entity|account".
     */
    public String getDimCombKey() {
        return String.join("|", dimNums);
    }
}

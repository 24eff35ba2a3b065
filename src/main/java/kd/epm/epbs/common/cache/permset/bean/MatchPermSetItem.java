package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * A permission group that matched a lookup, and the position in the group of what was looked up:
 * a grant's members at that position belong to it. isBiz tells that the position is the business
 * object's, not a dimension's.
 */
public class MatchPermSetItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int index;

    private final PermDimItem item;

    private final boolean biz;

    public MatchPermSetItem(int index, PermDimItem item, boolean biz) {
        this.index = index;
        this.item = item;
        this.biz = biz;
    }

    public int getIndex() {
        return index;
    }

    public PermDimItem getItem() {
        return item;
    }

    public boolean isBiz() {
        return biz;
    }
}

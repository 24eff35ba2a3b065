/*
 * Puts one dimension into PermDimItem's array, so getDimCombKey returns just that dimension, e.g.
 * "entity".
 */
package kd.epm.epbs.common.cache.permset.bean;

/**
 * A permission group on one dimension alone.
 */
public class SinglePermDimItem extends PermDimItem {

    private static final long serialVersionUID = 1L;

    public SinglePermDimItem(long groupSetId, String dimNum) {
        super(groupSetId, new String[]{dimNum});
    }

    public String getDimNum() {
        return getDimNums()[0];
    }
}

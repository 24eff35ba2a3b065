/*
 * Pairs a role's referenced-model grant, a stored filter text and fields to hide, with the version
 * it was cached at, so the usual version check against the role applies.
 */
package kd.epm.epbs.common.cache.permset.bean;

/**
 * The cached referenced-model grant of a role.
 */
public class RefModelPermTreeItem implements IPermTreeItem {

    private static final long serialVersionUID = 1L;

    private final RefModelPermValItem item;

    private final long version;

    public RefModelPermTreeItem(RefModelPermValItem item, long version) {
        this.item = item;
        this.version = version;
    }

    public RefModelPermValItem getItem() {
        return item;
    }

    @Override
    public long getVersion() {
        return version;
    }
}

package kd.epm.epbs.common.cache.permset.bean;

/**
 * Marks that a role grants nothing on a model and permission group.
 */
public class EmptyDataPermTreeItem implements IDataPermTreeItem {

    private static final long serialVersionUID = 1L;

    private final long version;

    public EmptyDataPermTreeItem(long version) {
        this.version = version;
    }

    @Override
    public long getVersion() {
        return version;
    }
}

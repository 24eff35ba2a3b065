/*
 * Holds one role's grant rows on a model and permission group, split into four arrays by
 * permission value. UserDataPerm.gen builds it from the rows it collected and then empties its own
 * lists.
 */
package kd.epm.epbs.common.cache.permset.bean;

/**
 * The grant rows of a role on a model and permission group, by permission value.
 */
public class DataPermTreeItem implements IDataPermTreeItem {

    private static final long serialVersionUID = 1L;

    private final long version;

    private final DataPermValueItem[] write;

    private final DataPermValueItem[] read;

    private final DataPermValueItem[] except;

    private final DataPermValueItem[] manager;

    /**
     * When gen builds it, every array is non-null and may be empty. The version is what gets
     * compared with the role's current version to judge whether this cached item is stale.
     */
    public DataPermTreeItem(long version, DataPermValueItem[] write, DataPermValueItem[] read,
                            DataPermValueItem[] except, DataPermValueItem[] manager) {
        this.version = version;
        this.write = write;
        this.read = read;
        this.except = except;
        this.manager = manager;
    }

    @Override
    public long getVersion() {
        return version;
    }

    public DataPermValueItem[] getWrite() {
        return write;
    }

    public DataPermValueItem[] getRead() {
        return read;
    }

    public DataPermValueItem[] getExcept() {
        return except;
    }

    public DataPermValueItem[] getManager() {
        return manager;
    }
}

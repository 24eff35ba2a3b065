package kd.epm.epbs.common.cache.permset.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The permission classes a role grants on a model, with the permission value of each.
 */
public class PermClassTreeItem implements IPermTreeItem {

    private static final long serialVersionUID = 1L;

    private final long version;

    private final Map<Long, Integer> data = new LinkedHashMap<>(16);

    public PermClassTreeItem(long version) {
        this.version = version;
    }

    @Override
    public long getVersion() {
        return version;
    }

    public void addRecordRow(long permClass, int permval) {
        data.put(permClass, permval);
    }

    public Map<Long, Integer> getData() {
        return data;
    }
}

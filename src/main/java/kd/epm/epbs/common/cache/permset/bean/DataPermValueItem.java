package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * One grant row: its key (the assignment id) and its members, one per position of the group.
 */
public class DataPermValueItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final DataPermMemItem[] membs;

    public DataPermValueItem(String key, DataPermMemItem[] membs) {
        this.key = key;
        this.membs = membs;
    }

    public String getKey() {
        return key;
    }

    public DataPermMemItem[] getMembs() {
        return membs;
    }
}

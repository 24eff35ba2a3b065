package kd.epm.epbs.common.permission.data.context;

import java.io.Serializable;

import kd.epm.epbs.common.util.SyncCacheUtil;

/**
 * A data role of an account and the version of its grants: the time they last changed, kept under
 * "dataperm_cache#" plus the prefix key. Cached grants of an older version are stale.
 */
public class RoleVersionBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String VERSION_KEY = "dataperm_cache#";

    private final long roleId;

    private final String acctId;

    public RoleVersionBean(long roleId, String acctId) {
        this.roleId = roleId;
        this.acctId = acctId;
    }

    public long getRoleId() {
        return roleId;
    }

    /**
     * Account and role, e.g. "acct#1001".
     */
    public String getPrefixKey() {
        return acctId + "#" + roleId;
    }

    /**
     * The key of the role's grants on a model and permission group.
     */
    public String genCacheKey(Long modelId, Long groupId) {
        return getPrefixKey() + "#" + modelId + "#" + groupId;
    }

    /**
     * 0 while the grants never changed.
     */
    public long getCurVersion() {
        return SyncCacheUtil.getAppCacheTime(VERSION_KEY + getPrefixKey());
    }

    /**
     * The current version, started now when there is none yet.
     */
    public long getOrCreateVersion() {
        long version = getCurVersion();
        if (version == 0L) {
            SyncCacheUtil.updateAppCacheTime(VERSION_KEY + getPrefixKey());
            version = getCurVersion();
        }
        return version;
    }
}

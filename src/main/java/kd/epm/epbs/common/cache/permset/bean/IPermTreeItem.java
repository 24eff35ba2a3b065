package kd.epm.epbs.common.cache.permset.bean;

import java.io.Serializable;

/**
 * What a role grants on one model and permission group, as cached: valid while its version is
 * not older than the role's current version.
 */
public interface IPermTreeItem extends Serializable {

    long getVersion();
}

package kd.epm.epbs.common.cache.permset.bean;

/**
 * Cached member grants of a role.
 */
public interface IDataPermTreeItem extends IPermTreeItem {
}

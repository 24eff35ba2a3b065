package kd.epm.epbs.common.cache.permset.bean;

/**
 * A value checked against permissions: the id the grants name.
 */
public interface IPermCheckBean {

    Long getPermId();
}

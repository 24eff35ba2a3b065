package kd.epm.epbs.common.bean;

/**
 * A kind of right, by the type stored with the rights.
 */
public interface IAuthType {

    byte getType();
}

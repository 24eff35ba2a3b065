package kd.epm.epbs.common.bean;

/**
 * An application: its platform id and its number.
 */
public interface IAppType {

    String getId();

    String getAppNum();
}

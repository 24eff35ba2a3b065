package kd.epm.epbs.common.configuration.enums;

/**
 * A configuration property that each application may set.
 */
public interface IAppConfigProp {

    /**
     * The key the property is stored under in an application's configuration.
     */
    String getKey();
}

package kd.epm.epbs.common.bean;

import java.io.Serializable;

import kd.epm.epbs.common.configuration.enums.IAppConfigProp;

/**
 * A configuration property named by its key, so a caller can ask for a property this module has
 * no constant for.
 */
public class AppConfigPropBean implements IAppConfigProp, Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    public AppConfigPropBean(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}

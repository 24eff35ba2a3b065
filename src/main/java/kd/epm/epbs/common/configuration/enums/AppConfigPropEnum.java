package kd.epm.epbs.common.configuration.enums;

/**
 * The configuration properties an application sets for this module.
 */
public enum AppConfigPropEnum implements IAppConfigProp {

    /**
     * Licence object and the forms it covers, as "objId:form1,form2".
     */
    LICENCE_CONTROL_OBJID("licence.control.objid"),

    /**
     * Packages scanned for SPI implementations, separated by ";".
     */
    SPI_API_PATH("spi.api.path");

    private final String key;

    AppConfigPropEnum(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}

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
    SPI_API_PATH("spi.api.path"),

    /**
     * Form of the app's data role authorisation page; the page keeps it under this key in its
     * page cache.
     */
    DATA_ROLE_RIGHTAUTH_FORM("data.role.rightauth.form"),

    /**
     * Id of the platform role a model admin of the app gets.
     */
    MODEL_DEFAULT_ROLE_ID("model.default.roleid"),

    /**
     * The app's function permission items, as "form1:item1,item2;form2:item3".
     */
    PERM_ITEM_LIST("perm.item.list"),

    /**
     * Class-path resource listing the app's boundary permission items, one form a line as
     * "form:item1,item2".
     */
    PERMITEM_FILE_PATH("permitem.file.path");

    private final String key;

    AppConfigPropEnum(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}

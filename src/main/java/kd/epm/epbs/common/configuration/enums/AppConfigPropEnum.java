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
     * Class-path resource listing the app's function permission items, one form a line as
     * "form:item1,item2".
     */
    PERMITEM_FILE_PATH("permitem.file.path"),

    /**
     * Class of the app's check for references to a business model's fields.
     */
    BIZMODELREF_CACHE_CLASS("bizmodelref.cache.class"),

    /**
     * Class of the app's check for references to a system model.
     */
    MODELREF_CACHE_CLASS("modelref.cache.class"),

    /**
     * Class of the app's check for references to a business domain.
     */
    BIZDOMAINREF_CACHE_CLASS("bizdomainref.cache.class"),

    /**
     * Class of the app's check for references to a dimension of a business domain.
     */
    BIZDOMAINDIMREF_CACHE_CLASS("bizdomaindimref.cache.class"),

    /**
     * Class of the app's check for references to a dimension.
     */
    DIMREF_CACHE_CLASS("dimref.cache.class"),

    /**
     * Class of the app's check for references to a member.
     */
    MEMBERREF_CACHE_CLASS("memberref.cache.class"),

    /**
     * Class of the app's check for references of its templates to a business model's table.
     */
    EPBS_ER_TEMPATE_REF("epbs.er.tempate.ref"),

    /**
     * The app's search mapping of the OLAP audit summary documents.
     */
    OLAP_AUDIT_ESMAPPING_SUMMARY("olap.audit.esmapping.summary"),

    /**
     * The app's search mapping of the OLAP audit data documents.
     */
    OLAP_AUDIT_ESMAPPING_DATA("olap.audit.esmapping.data");

    private final String key;

    AppConfigPropEnum(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}

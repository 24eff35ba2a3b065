package kd.epm.epbs.common.enums.form;

/**
 * Fields of the data-model entity.
 */
public enum EpdmDatamodelEnum {

    id,

    bizext,

    appid;

    private static final String FORM_ID = "epdm_datamodel";

    public static String getFormId() {
        return FORM_ID;
    }

    /**
     * The field name.
     */
    public String s() {
        return name();
    }
}

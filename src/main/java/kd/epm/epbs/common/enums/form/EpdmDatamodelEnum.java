package kd.epm.epbs.common.enums.form;

/**
 * Fields of the data-model entity.
 */
public enum EpdmDatamodelEnum implements IFormFieldEnum {

    id,

    number,

    table,

    bizext,

    appid;

    private static final String FORM_ID = "epdm_datamodel";

    public static String getFormId() {
        return FORM_ID;
    }

    /**
     * The field name.
     */
    @Override
    public String s() {
        return name();
    }
}

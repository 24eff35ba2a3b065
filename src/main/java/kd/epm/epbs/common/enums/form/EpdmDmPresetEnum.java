package kd.epm.epbs.common.enums.form;

/**
 * Fields of the data-model preset entity (epdm_dm_preset): one row per field of a data model,
 * with its data type, title and flags.
 */
public enum EpdmDmPresetEnum implements IFormFieldEnum {

    id,

    datamodel,

    mainmodel,

    field,

    datatype,

    content,

    isprimary,

    required,

    isunique;

    private static final String FORM_ID = "epdm_dm_preset";

    public static String getFormId() {
        return FORM_ID;
    }

    /**
     * All fields of the entity.
     */
    public static FormFields get() {
        return new FormFields(values());
    }

    /**
     * The field name.
     */
    @Override
    public String s() {
        return name();
    }
}

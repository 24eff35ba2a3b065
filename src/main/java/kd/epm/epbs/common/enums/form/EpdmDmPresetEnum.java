package kd.epm.epbs.common.enums.form;

/**
 * Fields of the data-model preset entity (epdm_dm_preset).
 */
public enum EpdmDmPresetEnum {

    datamodel,

    mainmodel;

    /**
     * The field name.
     */
    public String s() {
        return name();
    }
}

package kd.epm.epbs.common.enums.form.dbe;

import kd.epm.epbs.common.enums.form.IFormFieldEnum;

/**
 * Fields of the data-engine log entity: one row per status change of a job.
 */
public enum EpdmDbeLogEnum implements IFormFieldEnum {

    username,

    opname,

    opdesc,

    opdate,

    task,

    job,

    status,

    details;

    private static final String FORM_ID = "epdm_dbe_log";

    public static String getFormId() {
        return FORM_ID;
    }
}

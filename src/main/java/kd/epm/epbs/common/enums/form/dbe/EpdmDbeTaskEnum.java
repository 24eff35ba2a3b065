package kd.epm.epbs.common.enums.form.dbe;

import kd.epm.epbs.common.enums.form.IFormFieldEnum;

/**
 * Fields of the data-engine task entity: the task a set of jobs belongs to, with the
 * application it came from.
 */
public enum EpdmDbeTaskEnum implements IFormFieldEnum {

    id,

    number,

    name,

    sourceapp,

    creator;

    private static final String FORM_ID = "epdm_dbe_task";

    public static String getFormId() {
        return FORM_ID;
    }
}

package kd.epm.epbs.common.enums.form.dbe;

import kd.epm.epbs.common.enums.form.IFormFieldEnum;

/**
 * Fields of the monitor entity of materialisation tasks: one row per run, with its status,
 * progress, messages and error.
 */
public enum EpdmUndmTkMonitorEnum implements IFormFieldEnum {

    id,

    task_id,

    number,

    runstatus,

    percent,

    content,

    err,

    createtime;

    private static final String FORM_ID = "epdm_undm_tkmonitor";

    public static String getFormId() {
        return FORM_ID;
    }
}

package kd.epm.epbs.common.enums.form.dbe;

import kd.epm.epbs.common.enums.form.FormFields;
import kd.epm.epbs.common.enums.form.IFormFieldEnum;

/**
 * Fields of the materialisation task entity of combined data models: the job JSON (content) and
 * its variables, how it is started and stored, its statuses, and its schedule.
 */
public enum EpdmUndmTaskEnum implements IFormFieldEnum {

    id,

    number,

    content,

    varcfg,

    type,

    act,

    depstatus,

    runstatus,

    linkmodelid,

    month,

    week,

    day,

    hour,

    minute;

    private static final String FORM_ID = "epdm_undm_task";

    public static String getFormId() {
        return FORM_ID;
    }

    /**
     * All fields of the entity.
     */
    public static FormFields get() {
        return new FormFields(values());
    }
}

package kd.epm.epbs.common.enums.form.dbe;

import kd.epm.epbs.common.enums.form.IFormFieldEnum;

/**
 * Fields of the data-engine job tree entity: which job of a task runs under which parent job.
 */
public enum EpdmDbeJobTreeEnum implements IFormFieldEnum {

    task,

    job,

    parentjob,

    longnumber;

    private static final String FORM_ID = "epdm_dbe_jobtree";

    public static String getFormId() {
        return FORM_ID;
    }
}

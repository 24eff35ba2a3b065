package kd.epm.epbs.common.enums.form.dbe;

import kd.epm.epbs.common.enums.form.IFormFieldEnum;

/**
 * Fields of the data-engine job entity: one row per job tree built, by its number, with its
 * parameters (the tree as JSON), type, status and task.
 */
public enum EpdmDbeJobEnum implements IFormFieldEnum {

    id,

    number,

    name,

    params,

    status,

    task,

    type,

    creator;

    private static final String FORM_ID = "epdm_dbe_job";

    public static String getFormId() {
        return FORM_ID;
    }
}

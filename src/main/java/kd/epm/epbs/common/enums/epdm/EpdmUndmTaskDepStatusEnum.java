package kd.epm.epbs.common.enums.epdm;

/**
 * Deployment status of a materialisation task (the task's depstatus): only deployed tasks run.
 */
public enum EpdmUndmTaskDepStatusEnum {

    DEPED("1");

    private final String code;

    EpdmUndmTaskDepStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

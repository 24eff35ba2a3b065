package kd.epm.epbs.common.enums.epdm;

/**
 * Run status of a materialisation task (the task's runstatus): waiting for its next run,
 * running, or finished.
 */
public enum EpdmUndmTaskRunStatusEnum {

    WAITING("0"),

    RUNNING("1"),

    FINISH("2");

    private final String code;

    EpdmUndmTaskRunStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

package kd.epm.epbs.common.enums.epdm;

/**
 * How a materialisation task of a combined data model is started (the task's act): by the
 * schedule.
 */
public enum EpdmUndmTaskActEnum {

    SCHEDULE("1");

    private final String code;

    EpdmUndmTaskActEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

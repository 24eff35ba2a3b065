package kd.epm.epbs.common.enums.epdm;

/**
 * Status of a data-engine job, as stored on the job and its log rows: failed, running, or
 * complete.
 */
public enum DbeJobStatusEnum {

    Error("0"),

    Running("1"),

    COMPLETE("2");

    private final String number;

    DbeJobStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

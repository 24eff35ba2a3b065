package kd.epm.epbs.common.enums;

/**
 * Outcome of a rule run, as stored on its log (executestatus).
 */
public enum ExecuteStatusEnum {

    SUCCESS("1"),

    FAILED("0");

    private final String index;

    ExecuteStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}

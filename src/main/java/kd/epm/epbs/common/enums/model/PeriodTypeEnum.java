package kd.epm.epbs.common.enums.model;

/**
 * The period type of a Period view (the view's periodtype): monthly periods, or periods the
 * user defines.
 */
public enum PeriodTypeEnum {

    MONTH("1"),

    CUSTOM("2");

    private final String value;

    PeriodTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

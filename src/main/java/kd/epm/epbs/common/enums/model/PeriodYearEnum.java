package kd.epm.epbs.common.enums.model;

/**
 * The year a period member belongs to, relative to the fiscal year it is shown in. The import
 * sheet names it by the value in parentheses.
 */
public enum PeriodYearEnum {

    CURRENT_YEAR("0"),

    NEXT_YEAR("1"),

    LAST_YEAR("-1");

    private final String value;

    PeriodYearEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.epm.epbs.common.enums.model;

/**
 * How a member's value goes into its parent's (the member's aggoprt): added, subtracted or
 * skipped, stored as the OLAP aggregation factor (1, -1, 0); the import sheet shows +, - and ~.
 */
public enum AggoprtEnum {

    ADD("1"),

    SUB("-1"),

    SKIP("0");

    private final String value;

    AggoprtEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The operator stored as the given factor, or null when there is none.
     */
    public static AggoprtEnum getAggport(String value) {
        for (AggoprtEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}

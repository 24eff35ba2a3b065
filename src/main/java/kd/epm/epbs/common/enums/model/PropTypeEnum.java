package kd.epm.epbs.common.enums.model;

/**
 * The type of a custom property of members (the property's type): enumerated values, free text,
 * or a date or time.
 */
public enum PropTypeEnum {

    ENUM("1", true),

    TEXT("2", false),

    TIME("3", false);

    private final String value;

    /**
     * Whether the property's values are kept as rows of their own (enumerated values).
     */
    private final boolean hasPropValue;

    PropTypeEnum(String value, boolean hasPropValue) {
        this.value = value;
        this.hasPropValue = hasPropValue;
    }

    public String getValue() {
        return value;
    }

    public boolean isHasPropValue() {
        return hasPropValue;
    }
}

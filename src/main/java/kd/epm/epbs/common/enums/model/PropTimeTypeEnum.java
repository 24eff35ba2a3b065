package kd.epm.epbs.common.enums.model;

/**
 * The format of a time property's values: a date only, or a date with its time.
 */
public enum PropTimeTypeEnum {

    DATE("1"),

    TIME("2");

    private final String value;

    PropTimeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

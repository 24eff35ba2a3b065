package kd.epm.epbs.common.enums.model;

/**
 * How a member's values are kept (the member's storagetype): a label holds no data, a stored
 * member keeps its own values, a dynamic one is calculated from its children when read. The
 * import sheet names them by these values, "(1)" for a label and "(5)" for dynamic calculation.
 */
public enum MemberStorageTypeEnum {

    LABEL("1"),

    STORED("3"),

    DYNAMIC_CALC("5");

    private final String value;

    MemberStorageTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The way stored as the given value, or null when there is none.
     */
    public static MemberStorageTypeEnum get(String value) {
        for (MemberStorageTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}

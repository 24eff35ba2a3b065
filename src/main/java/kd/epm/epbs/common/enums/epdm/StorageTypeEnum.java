package kd.epm.epbs.common.enums.epdm;

/**
 * How a materialisation task writes its result (the task's type): replacing the whole table,
 * replacing the rows of the task's variables, or merging into a business model.
 */
public enum StorageTypeEnum {

    fullTable("1"),

    increment("2"),

    merge("3");

    private final String code;

    StorageTypeEnum(String code) {
        this.code = code;
    }

    /**
     * The way stored as the given code, or null when there is none.
     */
    public static StorageTypeEnum getEnum(String code) {
        for (StorageTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}

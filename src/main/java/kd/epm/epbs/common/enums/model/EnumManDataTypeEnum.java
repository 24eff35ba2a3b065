package kd.epm.epbs.common.enums.model;

/**
 * The data type of an enumeration's values (the enumeration's datatype): text values, which form
 * a tree, or dates.
 */
public enum EnumManDataTypeEnum {

    TXT(1),

    DATETP(2);

    private final Integer code;

    EnumManDataTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}

package kd.epm.epbs.business.paramsetting.enums;

/**
 * Data type of a parameter's value, by the index stored with the parameter.
 */
public enum PsDataTypeEnum {

    STRING(0),

    BOOLEAN(1),

    INTEGER(2),

    JSON(3);

    private final int index;

    PsDataTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The type stored as the given index, or null when there is none.
     */
    public static PsDataTypeEnum getByIndex(int index) {
        for (PsDataTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}

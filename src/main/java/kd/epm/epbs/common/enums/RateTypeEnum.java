package kd.epm.epbs.common.enums;

/**
 * Exchange rates a rule may read, by name, with the field of the exchange-rate row holding each.
 */
public enum RateTypeEnum {

    BEG_RATE("beginyear"),

    BEG_AVG_RATE("boyaveragerate"),

    BEG_CUS_RATE("boyuserdefinedrate"),

    END_RATE("periodend"),

    AVG_RATE("average"),

    CUS_RATE("userdefine");

    private final String fieldNum;

    RateTypeEnum(String fieldNum) {
        this.fieldNum = fieldNum;
    }

    public String getFieldNum() {
        return fieldNum;
    }

    /**
     * The rate of the given name, or null when there is none.
     */
    public static RateTypeEnum getRateTypeByName(String name) {
        for (RateTypeEnum e : values()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }
}

package kd.epm.epbs.common.enums;

/**
 * Kinds of base-data object (epbs_basedataobject.type): a platform base-data entity, the
 * platform's assistant data, or values the user keeps in this system.
 */
public enum BaseDataTypeEnum {

    DATABASE("1"),

    ASSISTANTDATA("2"),

    CUSTOM("3");

    private final String code;

    BaseDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

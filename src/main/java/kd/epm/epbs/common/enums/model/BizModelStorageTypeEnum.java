package kd.epm.epbs.common.enums.model;

/**
 * How the values of a business model's field are kept (the field's aggoprttype): stored, or
 * calculated when read. The values are those of MemberStorageTypeEnum for the same ways.
 */
public enum BizModelStorageTypeEnum {

    STORED("3"),

    DYNAMIC_CALC("5");

    private final String value;

    BizModelStorageTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

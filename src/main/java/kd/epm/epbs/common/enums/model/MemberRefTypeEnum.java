package kd.epm.epbs.common.enums.model;

/**
 * How a member row stands in its view (the row's reftype): added there, or shared from another
 * place; the import sheet marks a shared member with "(1)".
 */
public enum MemberRefTypeEnum {

    ADDNEW("0"),

    SHARE("1");

    private final String value;

    MemberRefTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

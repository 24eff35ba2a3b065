package kd.epm.epbs.common.enums.rules;

/**
 * Comparisons a rule's scope may put on a field's value, by the operator code the rule designer
 * stores (the codes of the field conditions). s gives the condition as a formula expression on
 * the field, which the formula engine evaluates once the value is put in.
 */
public enum ComboIEnum {

    EQUAL("0", "="),

    LIKE("2", " LIKE "),

    MORETHAN("3", ">"),

    LESSTHAN("4", "<"),

    NOT_EQUAL("5", "<>");

    private final String code;

    private final String operator;

    ComboIEnum(String code, String operator) {
        this.code = code;
        this.operator = operator;
    }

    /**
     * The condition on the field with the given value, e.g. "FMONEY>100", or for LIKE
     * "${fname} LIKE '%abc%'".
     */
    public String s(String field, String value) {
        if (this == LIKE) {
            return field + operator + "'%" + value + "%'";
        }
        return field + operator + value;
    }

    /**
     * The comparison of the given code; an unknown code compares for equality.
     */
    public static ComboIEnum getBy(String code) {
        for (ComboIEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return EQUAL;
    }
}

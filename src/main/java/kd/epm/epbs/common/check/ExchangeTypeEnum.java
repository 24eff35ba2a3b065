package kd.epm.epbs.common.check;

/**
 * Which exchange rate converts an account, by the code stored on the account.
 */
public enum ExchangeTypeEnum {

    avgrate("avgrate"),

    endrate("endrate"),

    custom("custom"),

    isOne("isOne");

    private final String code;

    ExchangeTypeEnum(String code) {
        this.code = code;
    }

    /**
     * The type stored as the given code, or null when there is none.
     */
    public static ExchangeTypeEnum getByCode(String code) {
        for (ExchangeTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}

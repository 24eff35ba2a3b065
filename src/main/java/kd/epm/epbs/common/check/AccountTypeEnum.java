package kd.epm.epbs.common.check;

/**
 * Account types, by the code stored on the account.
 */
public enum AccountTypeEnum {

    asset("asset"),

    liab("liab"),

    loss("loss"),

    cash("cash");

    private final String code;

    AccountTypeEnum(String code) {
        this.code = code;
    }

    /**
     * The type stored as the given code, or null when there is none.
     */
    public static AccountTypeEnum getByCode(String code) {
        for (AccountTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Whether the type is a profit-and-loss or a cash account; false for null.
     */
    public static boolean isLossOrCash(AccountTypeEnum type) {
        return type == loss || type == cash;
    }
}

package kd.epm.epbs.common.enums.model;

/**
 * Debit/credit direction of an account, by the index stored on the account.
 */
public enum DrCRDirectEnum {

    NONE("0"),

    BORROW_PLUS_lOAN_MINUS("1");

    private final String index;

    DrCRDirectEnum(String index) {
        this.index = index;
    }

    /**
     * The direction stored as the given index, or null when there is none.
     */
    public static DrCRDirectEnum get(String index) {
        for (DrCRDirectEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}

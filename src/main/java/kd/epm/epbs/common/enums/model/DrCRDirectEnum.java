package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Debit/credit direction of an account, by the index stored on the account.
 */
public enum DrCRDirectEnum {

    NONE("0", new MultiLangEnumBridge("无", "DrCRDirectEnum_1", "epm-epbs-common")),

    BORROW_PLUS_lOAN_MINUS("1", new MultiLangEnumBridge("借加贷减", "DrCRDirectEnum_2", "epm-epbs-common"));

    private final String index;

    private final MultiLangEnumBridge name;

    DrCRDirectEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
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

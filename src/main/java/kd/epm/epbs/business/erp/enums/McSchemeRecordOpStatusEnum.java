/*
 * Processing statuses for a scheme record, covering states from not handled through waiting,
 * partly received and fully received to cancelled. Each has a string number from "0" to "4" and a
 * multi-language name.
 */
package kd.epm.epbs.business.erp.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum McSchemeRecordOpStatusEnum {

    NOT_DEAL("0", new MultiLangEnumBridge("不处理", "McSchemeRecordOpStatusEnum_1", "epm-epbs-business")),
    WAIT_RECEIVE("1", new MultiLangEnumBridge("待接收", "McSchemeRecordOpStatusEnum_2", "epm-epbs-business")),
    PORTION_RECEIVE("2", new MultiLangEnumBridge("部分接收", "McSchemeRecordOpStatusEnum_3", "epm-epbs-business")),
    ALL_RECEIVE("3", new MultiLangEnumBridge("已接收", "McSchemeRecordOpStatusEnum_4", "epm-epbs-business")),
    CANCEL("4", new MultiLangEnumBridge("已取消", "McSchemeRecordOpStatusEnum_5", "epm-epbs-business"));

    private final String number;

    private final MultiLangEnumBridge name;

    McSchemeRecordOpStatusEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }


    /**
     * Returns null when no number matches, including when number is null, so callers must check
     * the result.
     */
    public static McSchemeRecordOpStatusEnum getByNumber(String number) {
        for (McSchemeRecordOpStatusEnum status : McSchemeRecordOpStatusEnum.values()) {
            if (status.getNumber().equals(number)) {
                return status;
            }
        }
        return null;
    }
}

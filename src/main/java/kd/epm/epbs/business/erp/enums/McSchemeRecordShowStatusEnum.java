/*
 * Coarse status shown for a scheme record, used to group the finer McSchemeRecordStatusEnum
 * values. The two static maps are inverses of each other. getShowStatusNumberMapStatusNumber takes
 * a shown status to the detailed numbers it covers, and getStatusNumberMapShowStatusName takes
 * each detailed number to its shown status. When a detailed status is added, both maps need a
 * matching entry or the status will show as unmapped.
 */
package kd.epm.epbs.business.erp.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 注：McSchemeRecordStatusEnum为精细化的状态控制
 */
public enum McSchemeRecordShowStatusEnum {

    REPORT_ING("report_ing", new MultiLangEnumBridge("上报中", "McSchemeRecordShowStatusEnum_0", "epm-epbs-business")),
    REPORT_FAIL("report_fail", new MultiLangEnumBridge("上报失败", "McSchemeRecordShowStatusEnum_1", "epm-epbs-business")),
    WAIT_RECEIVE("wait_receive", new MultiLangEnumBridge("待接收", "McSchemeRecordShowStatusEnum_2", "epm-epbs-business")),
    PORTION_RECEIVE("portion_receive", new MultiLangEnumBridge("部分接收", "McSchemeRecordShowStatusEnum_3", "epm-epbs-business")),
    ALL_RECEIVE("all_receive", new MultiLangEnumBridge("已接收", "McSchemeRecordShowStatusEnum_4", "epm-epbs-business")),
    CANCEL_RECEIVE("cancel_receive", new MultiLangEnumBridge("取消接收", "McSchemeRecordShowStatusEnum_5", "epm-epbs-business"));


    private final String number;

    private final MultiLangEnumBridge name;

    McSchemeRecordShowStatusEnum(String number, MultiLangEnumBridge name) {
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
     * Returns null for an unknown or null number.
     */
    public static McSchemeRecordShowStatusEnum getStatus(String status) {
        for (McSchemeRecordShowStatusEnum value : values()) {
            if (value.getNumber().equals(status)){
                return value;
            }
        }
        return null;
    }

    /**
     * Builds a new map on every call. The lists for report_ing and report_fail are mutable
     * ArrayLists, while the four receive entries are immutable singleton lists. The mapping gives
     * report_ing → ["0","3","5"], report_fail → ["1","2","4","6"], wait_receive → ["7"],
     * portion_receive → ["8"], all_receive → ["9"] and cancel_receive → ["10"].
     */
    public static Map<String, List<String>> getShowStatusNumberMapStatusNumber() {
        Map<String, List<String>> map = new HashMap<>(16);
        List<String> reportings = map.computeIfAbsent(REPORT_ING.getNumber(), s -> new ArrayList<>());
        reportings.add(McSchemeRecordStatusEnum.NULL.getNumber());
        reportings.add(McSchemeRecordStatusEnum.SNAPSHOT_SUCCESS.getNumber());
        // These three are exactly the numbers McSchemeRecordStatusEnum.isDistributing accepts.
        reportings.add(McSchemeRecordStatusEnum.INTEGRATION_SUCCESS.getNumber());

        List<String> reportfails = map.computeIfAbsent(REPORT_FAIL.getNumber(), s -> new ArrayList<>());
        reportfails.add(McSchemeRecordStatusEnum.VALIDATE_FAIL.getNumber());
        reportfails.add(McSchemeRecordStatusEnum.SNAPSHOT_FAIL.getNumber());
        reportfails.add(McSchemeRecordStatusEnum.INTEGRATION_FAIL.getNumber());
        // These four are exactly the numbers McSchemeRecordStatusEnum.isFail(String) treats as
        // failures.
        reportfails.add(McSchemeRecordStatusEnum.NOTICE_FAIL.getNumber());

        map.put(WAIT_RECEIVE.getNumber(), Collections.singletonList(McSchemeRecordStatusEnum.WAIT_RECEIVE.getNumber()));
        map.put(PORTION_RECEIVE.getNumber(), Collections.singletonList(McSchemeRecordStatusEnum.PORTION_RECEIVE.getNumber()));
        map.put(ALL_RECEIVE.getNumber(), Collections.singletonList(McSchemeRecordStatusEnum.ALL_RECEIVE.getNumber()));
        map.put(CANCEL_RECEIVE.getNumber(), Collections.singletonList(McSchemeRecordStatusEnum.CANCEL.getNumber()));



        return map;
    }


    /**
     * Flattens the previous map: all eleven detailed numbers are keys, and each maps to one
     * shown-status number. For example, "4" (INTEGRATION_FAIL) gives "report_fail".
     */
    public static Map<String, String> getStatusNumberMapShowStatusName() {
        Map<String, String> map = new HashMap<>(16);
        map.put(McSchemeRecordStatusEnum.NULL.getNumber(), REPORT_ING.getNumber());
        map.put(McSchemeRecordStatusEnum.SNAPSHOT_SUCCESS.getNumber(), REPORT_ING.getNumber());
        map.put(McSchemeRecordStatusEnum.INTEGRATION_SUCCESS.getNumber(), REPORT_ING.getNumber());

        map.put(McSchemeRecordStatusEnum.VALIDATE_FAIL.getNumber(), REPORT_FAIL.getNumber());
        map.put(McSchemeRecordStatusEnum.SNAPSHOT_FAIL.getNumber(), REPORT_FAIL.getNumber());
        map.put(McSchemeRecordStatusEnum.INTEGRATION_FAIL.getNumber(), REPORT_FAIL.getNumber());
        map.put(McSchemeRecordStatusEnum.NOTICE_FAIL.getNumber(), REPORT_FAIL.getNumber());
        map.put(McSchemeRecordStatusEnum.WAIT_RECEIVE.getNumber(), WAIT_RECEIVE.getNumber());
        map.put(McSchemeRecordStatusEnum.PORTION_RECEIVE.getNumber(), PORTION_RECEIVE.getNumber());
        map.put(McSchemeRecordStatusEnum.ALL_RECEIVE.getNumber(), ALL_RECEIVE.getNumber());
        map.put(McSchemeRecordStatusEnum.CANCEL.getNumber(), CANCEL_RECEIVE.getNumber());
        return map;
    }
}

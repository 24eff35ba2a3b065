/*
 * Detailed run status of a scheme record, in string numbers "0" to "10", running from start
 * through validation, snapshot, integration and notice to receipt or cancellation. The static
 * helpers classify a single status or a set of record statuses. They decide whether a new
 * distribution may start, whether any record failed, and whether a status counts as still in
 * progress.
 */
package kd.epm.epbs.business.erp.enums;

import java.util.Collection;
import java.util.stream.Stream;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum McSchemeRecordStatusEnum {

    NULL("0", new MultiLangEnumBridge("开始执行", "McSchemeRecordStatusEnum_1", "epm-epbs-business")),
    VALIDATE_FAIL("1", new MultiLangEnumBridge("校验失败", "McSchemeRecordStatusEnum_2", "epm-epbs-business")),
    SNAPSHOT_FAIL("2", new MultiLangEnumBridge("快照生成失败", "McSchemeRecordStatusEnum_3", "epm-epbs-business")),
    SNAPSHOT_SUCCESS("3", new MultiLangEnumBridge("快照生成成功", "McSchemeRecordStatusEnum_4", "epm-epbs-business")),
    INTEGRATION_FAIL("4", new MultiLangEnumBridge("数据集成失败", "McSchemeRecordStatusEnum_5", "epm-epbs-business")),
    INTEGRATION_SUCCESS("5", new MultiLangEnumBridge("数据集成成功", "McSchemeRecordStatusEnum_6", "epm-epbs-business")),
    NOTICE_FAIL("6", new MultiLangEnumBridge("通知失败", "McSchemeRecordStatusEnum_7", "epm-epbs-business")),

    WAIT_RECEIVE("7", new MultiLangEnumBridge("待接收", "McSchemeRecordStatusEnum_8", "epm-epbs-business")),
    PORTION_RECEIVE("8", new MultiLangEnumBridge("部分接收", "McSchemeRecordStatusEnum_9", "epm-epbs-business")),
    ALL_RECEIVE("9", new MultiLangEnumBridge("已接收", "McSchemeRecordStatusEnum_10", "epm-epbs-business")),
    CANCEL("10", new MultiLangEnumBridge("已取消", "McSchemeRecordStatusEnum_11", "epm-epbs-business"));

    private final String number;
    private final MultiLangEnumBridge name;

    McSchemeRecordStatusEnum(String number, MultiLangEnumBridge name) {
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
     * True if every status is NULL, ALL_RECEIVE or CANCEL, or if every status is VALIDATE_FAIL or
     * SNAPSHOT_FAIL. Mixing the two groups gives false: for ["0","1"], the first test fails on "1"
     * and the second on "0". An empty collection gives true.
     */
    public static boolean canDistribute(Collection<String> status) {
        return status.stream().allMatch(s -> s.equals(NULL.getNumber()) || s.equals(ALL_RECEIVE.getNumber())
                || s.equals(CANCEL.getNumber())) || status.stream().allMatch(s -> s.equals(VALIDATE_FAIL.getNumber()) || s.equals(SNAPSHOT_FAIL.getNumber()));
    }

    public static boolean isFail(Collection<String> status) {
        // True as soon as one status is a failure. An empty collection gives false.
        return status.stream().anyMatch(s -> isFail(s));

    }

    /**
     * status must not be null, because equals is called on it.
     */
    public static boolean isFail(String status) {
        return status.equals(VALIDATE_FAIL.getNumber()) || status.equals(SNAPSHOT_FAIL.getNumber())
                || status.equals(INTEGRATION_FAIL.getNumber())
                || status.equals(NOTICE_FAIL.getNumber());
    }

    /**
     * Puts the constant first, so a null status returns false instead of throwing.
     */
    public static boolean isDistributing(String status) {
        return SNAPSHOT_SUCCESS.getNumber().equals(status) || INTEGRATION_SUCCESS.getNumber().equals(status)
                || NULL.getNumber().equals(status);
    }

    public static McSchemeRecordStatusEnum getStatus(String status) {
        for (McSchemeRecordStatusEnum value : values()) {
            if (value.getNumber().equals(status)) {
                return value;
            }
        }
        return null;
    }
    /**
     * Compares the numbers as strings against "2" using String.compareTo, so "0", "1" and "2"
     * pass. This is a terminal operation that consumes the stream, and an empty stream gives true.
     */
    public static boolean isNeedAllDistribute(Stream<String> stream) {
        return stream.allMatch(e -> e.compareTo(McSchemeRecordStatusEnum.SNAPSHOT_FAIL.getNumber()) <= 0);
    }
}

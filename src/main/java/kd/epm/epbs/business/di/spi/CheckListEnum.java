/*
 * Fixed set of seven pre-checks, each pairing a code string, a numeric value from 1 to 7 and a
 * localizable description. IDISpiService.checkData receives an array of these constants as its
 * list of checks. The code string and the value are stable, while the display text comes from a
 * resource lookup at call time.
 */
package kd.epm.epbs.business.di.spi;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 业务层接口与数据集成对接时进行的前置校验
 */
public enum CheckListEnum {
    /**
     * 当前用户是否有组织操作权限
     */
    OrgWritePermission("OrgWritePermission",
            1,
            new MultiLangEnumBridge("当前用户是否有组织操作权限。", "CheckListEnum_0", "epm-epbs-business")),

    /**
     * 期间是否开启
     */
    PeriodOpen("PeriodOpen",
            2,
            new MultiLangEnumBridge("期间是否开启", "CheckListEnum_1", "epm-epbs-business")),

    /**
     * 当前组织报表的智能合并默认币流程是否已提交或已归档
     */
    MergeECFlowstatus("MergeECFlowstatus",
            3,
            new MultiLangEnumBridge("当前组织报表的智能合并默认币流程是否已提交或已归档。"
                    , "CheckListEnum_2", "epm-epbs-business")),

    /**
     * 当前组织是否版本化
     */
    EntVersion("EntVersion",
            4,
            new MultiLangEnumBridge("当前组织是否版本化"
                    , "CheckListEnum_3", "epm-epbs-business")),

    /**
     * 合并组织是否能执行采集。
     */
    ConInput("ConInput",
            5,
            new MultiLangEnumBridge("合并组织是否能执行采集。"
                    , "CheckListEnum_4", "epm-epbs-business")),

    /**
     * 组织非本位币是否设置不折算。
     */
    Conversion("Conversion",
            6,
            new MultiLangEnumBridge("组织非本位币是否设置不折算。"
                    , "CheckListEnum_5", "epm-epbs-business")),

    /**
     * 数据是否已锁定
     */
    DataLock("DataLock",
            7,
            new MultiLangEnumBridge("数据是否已锁定"
                    , "CheckListEnum_6", "epm-epbs-business"));

    /**
     * In every constant this equals the constant's own name, so getNumber and name() return the
     * same text.
     */
    private String number;
    /**
     * Set by hand and one-based, so it differs from ordinal() by one: DataLock has ordinal 6 and
     * value 7. Inserting a constant shifts the ordinals but leaves these values as written.
     */
    private int value;
    private MultiLangEnumBridge bridge;

	CheckListEnum(String number, int value, MultiLangEnumBridge bridge) {
        this.number = number;
        this.value = value;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public int getValue() {
        return value;
    }

    /**
     * Loads the description through the bridge on every call rather than returning the constant
     * name. Use getNumber when a stable key is needed.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}

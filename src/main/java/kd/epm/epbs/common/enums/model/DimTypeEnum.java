package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * The kinds of dimension: the value is the type stored on a dimension type (epbs_dimtype.type),
 * the constant's name is the number of the system dimension of that kind.
 */
public enum DimTypeEnum {

    Entity("1", "ENT", new MultiLangEnumBridge("组织", "DimTypeEnum_1", "epm-epbs-common")),

    Account("2", "ACC", new MultiLangEnumBridge("科目", "DimTypeEnum_2", "epm-epbs-common"), true),

    Year("3", "FY", new MultiLangEnumBridge("财年", "DimTypeEnum_3", "epm-epbs-common")),

    Period("4", "PER", new MultiLangEnumBridge("期间", "DimTypeEnum_4", "epm-epbs-common")),

    Scenario("5", "SCE", new MultiLangEnumBridge("情景", "DimTypeEnum_5", "epm-epbs-common")),

    Version("6", "VER", new MultiLangEnumBridge("版本", "DimTypeEnum_6", "epm-epbs-common")),

    Currency("7", "CUR", new MultiLangEnumBridge("币种", "DimTypeEnum_7", "epm-epbs-common")),

    Process("8", "PRO", new MultiLangEnumBridge("过程", "DimTypeEnum_8", "epm-epbs-common")),

    Route("9", "RT", new MultiLangEnumBridge("路径", "DimTypeEnum_9", "epm-epbs-common")),

    From("10", "FR", new MultiLangEnumBridge("来源组织", "DimTypeEnum_10", "epm-epbs-common")),

    InternalCompany("11", "IC", new MultiLangEnumBridge("往来组织", "DimTypeEnum_11", "epm-epbs-common")),

    Custom("12", "CUS", new MultiLangEnumBridge("自定义", "DimTypeEnum_12", "epm-epbs-common"));

    private final String value;

    private final String shortNumber;

    private final MultiLangEnumBridge name;

    /**
     * Whether the members of this kind carry a data type (amount, text, date ...).
     */
    private final boolean hasDataType;

    DimTypeEnum(String value, String shortNumber, MultiLangEnumBridge name) {
        this(value, shortNumber, name, false);
    }

    DimTypeEnum(String value, String shortNumber, MultiLangEnumBridge name, boolean hasDataType) {
        this.value = value;
        this.shortNumber = shortNumber;
        this.name = name;
        this.hasDataType = hasDataType;
    }

    public String getValue() {
        return value;
    }

    /**
     * The short number a system dimension of this kind gets.
     */
    public String getShortNumber() {
        return shortNumber;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public boolean hasDataType() {
        return hasDataType;
    }

    /**
     * Whether members of this kind may carry custom properties: all but the time dimensions and
     * the system dimensions the consolidation builds.
     */
    public boolean isHasCustomProperty() {
        return this != Year && this != Period && this != Process && this != Route && this != From;
    }
}

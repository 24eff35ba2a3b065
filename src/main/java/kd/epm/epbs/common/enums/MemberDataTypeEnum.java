package kd.epm.epbs.common.enums;

/**
 * Data type of a dimension member (the member's datatype), by the code the import sheet shows
 * in parentheses. The default type is an amount.
 */
public enum MemberDataTypeEnum {

    DEFAULT("1", new MultiLangEnumBridge("默认", "MemberDataTypeEnum_1", "epm-epbs-common"), true),

    CURRENCY("2", new MultiLangEnumBridge("货币", "MemberDataTypeEnum_2", "epm-epbs-common"), true),

    NUMBER("3", new MultiLangEnumBridge("数值", "MemberDataTypeEnum_3", "epm-epbs-common"), true),

    TXT("4", new MultiLangEnumBridge("文本", "MemberDataTypeEnum_4", "epm-epbs-common"), false),

    DATETP("5", new MultiLangEnumBridge("日期", "MemberDataTypeEnum_5", "epm-epbs-common"), false),

    PROPORTION("6", new MultiLangEnumBridge("比例", "MemberDataTypeEnum_6", "epm-epbs-common"), true),

    ENUMTP("7", new MultiLangEnumBridge("枚举", "MemberDataTypeEnum_7", "epm-epbs-common"), false);

    private final String code;

    private final MultiLangEnumBridge name;

    /**
     * Whether values of this type add up into the parent, so that an aggregation operator and a
     * dynamic calculation apply.
     */
    private final boolean dyCalc;

    MemberDataTypeEnum(String code, MultiLangEnumBridge name, boolean dyCalc) {
        this.code = code;
        this.name = name;
        this.dyCalc = dyCalc;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    public boolean isDyCalc() {
        return dyCalc;
    }

    /**
     * The type of the given code; a member without a known type has the default one.
     */
    public static MemberDataTypeEnum getByCode(String code) {
        for (MemberDataTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return DEFAULT;
    }

    public static boolean isDyCalc(String code) {
        return getByCode(code).isDyCalc();
    }
}

package kd.epm.epbs.common.enums;

/**
 * Kinds of business rule, by the type stored on the rule (ruletype): configured calculation,
 * sharing, currency conversion and derivation rules, script rules, and the global functions the
 * scripts may call.
 */
public enum RuleTypeEnum {

    CONFIG_CAL(1, new MultiLangEnumBridge("计算规则", "RuleTypeEnum_1", "epm-epbs-common")),

    CONFIG_SHARE(2, new MultiLangEnumBridge("分摊规则", "RuleTypeEnum_2", "epm-epbs-common")),

    CONFIG_PCCALC(3, new MultiLangEnumBridge("折算规则", "RuleTypeEnum_3", "epm-epbs-common")),

    CONFIG_DERIVATION(4, new MultiLangEnumBridge("派生规则", "RuleTypeEnum_4", "epm-epbs-common")),

    SCRIPT(5, new MultiLangEnumBridge("脚本规则", "RuleTypeEnum_5", "epm-epbs-common")),

    GLOBAL_FUNCTION(6, new MultiLangEnumBridge("全局函数", "RuleTypeEnum_6", "epm-epbs-common"));

    private final int type;

    private final MultiLangEnumBridge menuName;

    RuleTypeEnum(int type, MultiLangEnumBridge menuName) {
        this.type = type;
        this.menuName = menuName;
    }

    public int getType() {
        return type;
    }

    /**
     * The type as the text stored in the rule's type field.
     */
    public String getValue() {
        return String.valueOf(type);
    }

    /**
     * The kind's name as messages put it before a rule's number.
     */
    public String getMenuName() {
        return menuName.loadKDString();
    }

    /**
     * The kind stored as the given value, or null when there is none.
     */
    public static RuleTypeEnum getEnumFromValue(String value) {
        for (RuleTypeEnum e : values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}

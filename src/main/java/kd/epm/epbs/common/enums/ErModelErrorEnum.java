/*
 * Pairs the single table-creation failure with its message, which is loaded in the current
 * language only when the bridge's text is read.
 */
package kd.epm.epbs.common.enums;

/**
 * Failures of building a business model's table.
 */
public enum ErModelErrorEnum {

    CREATE_TB_ERROR(new MultiLangEnumBridge("创建数据表失败。", "ErModelErrorEnum_1", "epm-epbs-common"));

    private final MultiLangEnumBridge desc;

    ErModelErrorEnum(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }
}

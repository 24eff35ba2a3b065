/*
 * Pairs each logged operation's lower-case key with its display name. The name is held as a
 * bridge, so it is loaded in the current language only when read.
 */
package kd.epm.epbs.common.enums;

/**
 * Operations the operation log names, by key and display name.
 */
public enum OperationTypeEnum {

    SAVE("save", new MultiLangEnumBridge("保存", "OperationTypeEnum_1", "epm-epbs-common")),

    ASSIGN("assign", new MultiLangEnumBridge("分配", "OperationTypeEnum_2", "epm-epbs-common")),

    COPY("copy", new MultiLangEnumBridge("复制", "OperationTypeEnum_3", "epm-epbs-common")),

    UPDATE("update", new MultiLangEnumBridge("修改", "OperationTypeEnum_4", "epm-epbs-common")),

    DELETE("delete", new MultiLangEnumBridge("删除", "OperationTypeEnum_5", "epm-epbs-common"));

    private final String key;

    private final MultiLangEnumBridge name;

    OperationTypeEnum(String key, MultiLangEnumBridge name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the bridge rather than the text, so a caller can keep it and load the text later
     * through loadKDString or toString.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }
}

/*
 * Operation types for distribution: ADD is incremental, COVER overwrites, DELETE removes what was
 * already distributed. Each has a string code from "1" to "3" and a multi-language display name.
 */
package kd.epm.epbs.business.erp.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum McDisOpTypeEnum {

    /**
     * Each bridge takes the default text, a resource key and the resource project used to find
     * translations.
     */
    ADD("1", new MultiLangEnumBridge("增量分发", "McDisOpTypeEnum_1", "epm-epbs-business")),
    COVER("2", new MultiLangEnumBridge("覆盖分发", "McDisOpTypeEnum_2", "epm-epbs-business")),
    DELETE("3", new MultiLangEnumBridge("删除已分发", "McDisOpTypeEnum_3", "epm-epbs-business"));


    private final String number;

    private final MultiLangEnumBridge name;

    McDisOpTypeEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}

/*
 * Fixed set of fact table columns. Each constant pairs a display label held by a
 * MultiLangEnumBridge with the column name that queries use, as SQLBuilder does with FIELD_MONEY.
 */
package kd.epm.epbs.business.olap;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum FacTabFieldDefEnum {
    FIELD_MONEY(new MultiLangEnumBridge("金额字段", "FacTabFieldDefEnum_1", "epm-epbs-business"), "FMONEY"),
    FIELD_SOURCE(new MultiLangEnumBridge("数据来源", "FacTabFieldDefEnum_2", "epm-epbs-business"), "FSOURCE"),
    FIELD_LOCK(new MultiLangEnumBridge("报表锁定", "FacTabFieldDefEnum_3", "epm-epbs-business"), "FLOCK"),


    ;


    private String field;
    private MultiLangEnumBridge name;

    FacTabFieldDefEnum(MultiLangEnumBridge name, String field) {
        this.name = name;
        this.field = field;
    }

    public String getField() {
        return field;
    }

    /**
     * The text is fetched from the bridge on every call; nothing is cached in the constant.
     */
    public String getName() {
        return this.name.loadKDString();
    }
}

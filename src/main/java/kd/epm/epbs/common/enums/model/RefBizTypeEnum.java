package kd.epm.epbs.common.enums.model;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * What kind of business data refers to a dimension, member or field, named in the messages that
 * refuse a change or a deletion.
 */
public enum RefBizTypeEnum {

    MODEL(new MultiLangEnumBridge("业务模型", "RefBizTypeEnum_1", "epm-epbs-common")),

    CUBEDATA(new MultiLangEnumBridge("多维数据", "RefBizTypeEnum_2", "epm-epbs-common")),

    BASEDATA(new MultiLangEnumBridge("基础资料", "RefBizTypeEnum_3", "epm-epbs-common")),

    AUTH_SET(new MultiLangEnumBridge("权限设置", "RefBizTypeEnum_4", "epm-epbs-common"));

    private final MultiLangEnumBridge name;

    RefBizTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}

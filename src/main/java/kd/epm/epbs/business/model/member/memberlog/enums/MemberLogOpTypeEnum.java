/*
 * Lists the kinds of member change that can be logged, each with a string code from "0" to "9" and
 * a multilingual name. Each name holds a default text, a resource key and the project
 * "epm-epbs-business". The service stores the name's description, cut to 50 characters, as the
 * operation name of a log row.
 */
package kd.epm.epbs.business.model.member.memberlog.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum MemberLogOpTypeEnum {

    ADD("0",new MultiLangEnumBridge("新增下级", "MemberLogOpTypeEnum_1", "epm-epbs-business")),
    SYS_ADD("1",new MultiLangEnumBridge("系统引入", "MemberLogOpTypeEnum_2", "epm-epbs-business")),
    FILE_ADD("2",new MultiLangEnumBridge("文件导入", "MemberLogOpTypeEnum_4", "epm-epbs-business")),
    PRESET("3",new MultiLangEnumBridge("系统预置", "MemberLogOpTypeEnum_6", "epm-epbs-business")),
    /**
     * This and SDK_UPDATE give a default text containing %s together with an extra "SDK" argument,
     * unlike the other constants.
     */
    SDK_ADD("4",new MultiLangEnumBridge("%s接口新增", "MemberLogOpTypeEnum_5", "epm-epbs-business","SDK")),
    SHARE_ADD("5",new MultiLangEnumBridge("共享新增", "MemberLogOpTypeEnum_3", "epm-epbs-business")),
    UPDATE("6",new MultiLangEnumBridge("页面修改", "MemberLogOpTypeEnum_7", "epm-epbs-business")),
    FILE_UPDATE("7",new MultiLangEnumBridge("文件导入修改", "MemberLogOpTypeEnum_8", "epm-epbs-business")),
    SDK_UPDATE("8",new MultiLangEnumBridge("%s接口修改", "MemberLogOpTypeEnum_9", "epm-epbs-business","SDK")),
    /**
     * Shares both its default text and its resource key MemberLogOpTypeEnum_2 with SYS_ADD, so
     * only the codes "1" and "9" tell the two apart.
     */
    SYS_UPDATE("9",new MultiLangEnumBridge("系统引入", "MemberLogOpTypeEnum_2", "epm-epbs-business"));

    private final String number;
    private final MultiLangEnumBridge name;

    MemberLogOpTypeEnum(String number, MultiLangEnumBridge name) {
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

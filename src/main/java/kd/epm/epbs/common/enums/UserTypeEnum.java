package kd.epm.epbs.common.enums;

/**
 * Users and user groups, by their display names.
 */
public enum UserTypeEnum {

    USER(new MultiLangEnumBridge("用户", "UserTypeEnum_1", "epm-epbs-common")),

    USERGROUP(new MultiLangEnumBridge("用户组", "UserTypeEnum_2", "epm-epbs-common"));

    private final MultiLangEnumBridge name;

    UserTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}

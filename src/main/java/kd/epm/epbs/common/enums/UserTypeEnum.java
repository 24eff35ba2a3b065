package kd.epm.epbs.common.enums;

/**
 * Users and user groups, by their display names and the entities that keep them.
 */
public enum UserTypeEnum {

    USER(new MultiLangEnumBridge("用户", "UserTypeEnum_1", "epm-epbs-common"), "bos_user"),

    USERGROUP(new MultiLangEnumBridge("用户组", "UserTypeEnum_2", "epm-epbs-common"), "bos_usergroup");

    private final MultiLangEnumBridge name;

    private final String entityNum;

    UserTypeEnum(MultiLangEnumBridge name, String entityNum) {
        this.name = name;
        this.entityNum = entityNum;
    }

    /**
     * The platform entity the users or user groups are kept in.
     */
    public String getEntityNum() {
        return entityNum;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}

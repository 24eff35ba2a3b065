package kd.epm.epbs.common.enums;

import kd.epm.epbs.common.bean.IAuthType;

/**
 * The kinds of right an auth set grants: use rights on dimension members and on business data,
 * manage rights, and rights on referenced models. The type is stored as text in the authtype
 * field of epbs_auth_set.
 */
public enum AuthTypeEnum implements IAuthType {

    DIM((byte) 1, "dim", new MultiLangEnumBridge("维度数据权限", "AuthTypeEnum_1", "epm-epbs-common")),

    BIZ((byte) 2, "biz", new MultiLangEnumBridge("业务数据权限", "AuthTypeEnum_2", "epm-epbs-common")),

    ADMIN((byte) 3, "admin", new MultiLangEnumBridge("管理权限", "AuthTypeEnum_3", "epm-epbs-common")),

    REF_MODEL((byte) 4, "refmodel", new MultiLangEnumBridge("引用模型数据权限", "AuthTypeEnum_4", "epm-epbs-common"));

    private final byte type;

    private final String key;

    private final MultiLangEnumBridge desc;

    AuthTypeEnum(byte type, String key, MultiLangEnumBridge desc) {
        this.type = type;
        this.key = key;
        this.desc = desc;
    }

    @Override
    public byte getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * The auth type of the stored type, or null for an unknown one.
     */
    public static AuthTypeEnum indexof(byte type) {
        for (AuthTypeEnum e : values()) {
            if (e.type == type) {
                return e;
            }
        }
        return null;
    }
}

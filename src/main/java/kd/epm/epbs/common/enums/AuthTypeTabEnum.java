package kd.epm.epbs.common.enums;

/**
 * The tabs of the auth set page. Each tab is one fixed auth business (the id of its
 * epbs_auth_bizset row, stored as authbiz of epbs_auth_set) under one auth type.
 */
public enum AuthTypeTabEnum {

    SINGLE_DIM(1L, AuthTypeEnum.DIM, new MultiLangEnumBridge("单维度", "AuthTypeTabEnum_1", "epm-epbs-common")),

    Multi_DIM(2L, AuthTypeEnum.DIM, new MultiLangEnumBridge("多维度组合", "AuthTypeTabEnum_2", "epm-epbs-common")),

    ADMIN_DIM(3L, AuthTypeEnum.ADMIN, new MultiLangEnumBridge("维度管理", "AuthTypeTabEnum_3", "epm-epbs-common")),

    ADMIN_BIZ(4L, AuthTypeEnum.ADMIN, new MultiLangEnumBridge("业务管理", "AuthTypeTabEnum_4", "epm-epbs-common")),

    REFMODEL(5L, AuthTypeEnum.REF_MODEL, new MultiLangEnumBridge("引用模型", "AuthTypeTabEnum_5", "epm-epbs-common")),

    PERM_CLASS(6L, AuthTypeEnum.BIZ, new MultiLangEnumBridge("权限分类", "AuthTypeTabEnum_6", "epm-epbs-common"));

    private final long bizId;

    private final AuthTypeEnum typeEnum;

    private final MultiLangEnumBridge desc;

    AuthTypeTabEnum(long bizId, AuthTypeEnum typeEnum, MultiLangEnumBridge desc) {
        this.bizId = bizId;
        this.typeEnum = typeEnum;
        this.desc = desc;
    }

    public long getBizId() {
        return bizId;
    }

    public AuthTypeEnum getTypeEnum() {
        return typeEnum;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    /**
     * The tab of a fixed auth business. Any other auth business is a business object of the app:
     * its rows are business data rights (BIZ).
     */
    public static AuthTypeTabEnum indexofBizAuthId(long bizId) {
        for (AuthTypeTabEnum e : values()) {
            if (e.bizId == bizId && e != PERM_CLASS) {
                return e;
            }
        }
        return PERM_CLASS;
    }
}

package kd.epm.epbs.common.enums;

/**
 * What an auth business (epbs_auth_bizset) controls, stored as text in its biztype field:
 * dimension members, business data, or referenced models.
 */
public enum AuthBizTypeEnum {

    DIM("0"),

    BIZ("1"),

    REF_MODEL("2");

    private final String bizType;

    AuthBizTypeEnum(String bizType) {
        this.bizType = bizType;
    }

    public String getBizType() {
        return bizType;
    }
}

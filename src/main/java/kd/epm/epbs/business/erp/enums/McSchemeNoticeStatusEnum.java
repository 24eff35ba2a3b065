/*
 * Notice statuses for a scheme, keyed by string codes "0" to "4", with a lookup by code.
 */
package kd.epm.epbs.business.erp.enums;

public enum McSchemeNoticeStatusEnum {

    NULL("0"), WAIT_CONFIRM("1"), FINISH_CONFIRM("2"), NOT_CONFIRM("3"),
    CANCEL("4");

    private String code;

    McSchemeNoticeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Any code that matches nothing, including null, falls back to WAIT_CONFIRM rather than null.
     * For example, "9" returns WAIT_CONFIRM.
     */
    public static McSchemeNoticeStatusEnum getByCode(String code) {
        for (McSchemeNoticeStatusEnum mcSchemeNoticeStatusEnum : McSchemeNoticeStatusEnum.values()) {
            if (mcSchemeNoticeStatusEnum.getCode().equals(code)) {
                return mcSchemeNoticeStatusEnum;
            }
        }
        return WAIT_CONFIRM;
    }
}

/*
 * Status codes "0" to "5" of a receive record. getByCode turns a stored or received code back into
 * a constant.
 */
package kd.epm.epbs.business.erp.report.enums;

/**
 * 接收记录状态
 */
public enum McRecSchemeStatusEnum{
    /**
     * 初始值
     */
    NULL("0"),
    /**
     * 等待接收
     */
    WAIT("1"),
    /**
     * 执行失败
     */
    EXCEPTION("2"),
    /**
     * 部分接收
     */
    PORTION_RECEIVE("3"),
    /**
     * 接收回退
     */
    CANCEL_RECEIVE("4"),
    /**
     * 完全接收
     */
    ALL_RECEIVE("5");
    private String code;

    McRecSchemeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Scans the constants in order and compares codes. For example, "3" gives PORTION_RECEIVE. An
     * unknown code such as "9", or a null code, matches nothing and falls back to NULL.
     */
    public static McRecSchemeStatusEnum getByCode(String code){
        for (McRecSchemeStatusEnum statusEnum : McRecSchemeStatusEnum.values()) {
            if (statusEnum.getCode().equals(code)) {
                return statusEnum;
            }
        }
        return NULL;
    }
}

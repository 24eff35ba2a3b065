/*
 * Overall status of a distribution scheme, as string codes "0" to "6", from waiting through
 * distributing to received.
 */
package kd.epm.epbs.business.erp.enums;

public enum McSchemeStatusEnum {

    WAIT("0"), DISTRUBATING("1"), DISTRUBATE_FAIL("2"), DISTRUBATE_SUCCESS("3"),
    WAIT_RECEIVE("4"), PORTION_RECEIVE("5"), ALL_RECEIVE("6");

    private String code;

    McSchemeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }


}

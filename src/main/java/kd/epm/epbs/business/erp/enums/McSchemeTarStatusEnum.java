/*
 * Defines the distribution states of a scheme target, each tied to a short string code, and
 * converts to them either from that code or from a record status code, so callers can move from
 * record-level states to target-level states.
 */
package kd.epm.epbs.business.erp.enums;

public enum McSchemeTarStatusEnum {
    WAIT("0")
    , DISTRUBATING("1")
    , DISTRUBATE_FAIL("2")
    , WAIT_RECEIVE("3")
    , PORTION_RECEIVE("4")
    , ALL_RECEIVE("9")
    , CANCEL("8")
    ;
    private final String number;

    McSchemeTarStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Scans every constant for an exact code match; an unknown or null code matches none and
     * yields null, e.g. "9" gives ALL_RECEIVE while "5" gives null.
     */
    public static McSchemeTarStatusEnum getMcSchemeStatusEnumByNumber(String number){
        for (McSchemeTarStatusEnum value : McSchemeTarStatusEnum.values()) {
            if (value.number.equals(number)){
                return value;
            }
        }
        return null;
    }
    /**
     * Checks run in a fixed order: the record enum's NULL state gives WAIT, its cancel state gives
     * CANCEL, any failure code gives DISTRUBATE_FAIL, the three receive codes map one to one, and
     * every other code falls through to DISTRUBATING.
     */
    public static McSchemeTarStatusEnum getByRecordStatus(String recordStatus){
        McSchemeRecordStatusEnum status = McSchemeRecordStatusEnum.getStatus(recordStatus);
        if(McSchemeRecordStatusEnum.NULL == status){
            return WAIT;
        }
        if( McSchemeRecordStatusEnum.CANCEL == status){
            return CANCEL;
        }
        if(McSchemeRecordStatusEnum.isFail(recordStatus)){
            return DISTRUBATE_FAIL;
        }
        if(McSchemeRecordStatusEnum.WAIT_RECEIVE.getNumber().equals(recordStatus)){
            return WAIT_RECEIVE;
        }
        if(McSchemeRecordStatusEnum.PORTION_RECEIVE.getNumber().equals(recordStatus)){
            return PORTION_RECEIVE;
        }
        if(McSchemeRecordStatusEnum.ALL_RECEIVE.getNumber().equals(recordStatus)){
            return ALL_RECEIVE;
        }
        // A record code equal to this enum's own CANCEL code "8" also yields CANCEL.
        if (CANCEL.getNumber().equals(recordStatus)){
            return CANCEL;
        }
        return DISTRUBATING;
    }
}

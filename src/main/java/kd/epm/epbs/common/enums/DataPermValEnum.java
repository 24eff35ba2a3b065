package kd.epm.epbs.common.enums;

/**
 * A permission value stored in the permval field of epbs_dataperm_assign. GIVE may be added to
 * one of WRITE, READ and NOT_PERM (for example 11 is "give and write"); the others stand alone.
 */
public enum DataPermValEnum {

    WRITE(1),

    READ(2),

    NOT_PERM(3),

    EXCEPT(4),

    MANAGE(5),

    GIVE(10);

    private final int val;

    DataPermValEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}

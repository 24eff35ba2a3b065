package kd.epm.epbs.common.enums;

/**
 * The kind of data permission a caller asks for. The value keys what a business handler collects
 * for the type; it is kept apart from the DataPermValEnum values, which key the stored grants.
 */
public enum DataPermTypeEnum {

    MANAGE(101),

    GIVE(102),

    WRITE(103),

    READ_WRITE(104),

    ONLY_READ(105),

    READ_NO(106),

    NO(107);

    private final int val;

    DataPermTypeEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}

package kd.epm.epbs.common.enums.model;

/**
 * Where a member came from (the member's sourcetype).
 */
public enum MemberSourceTypeEnum {

    PRESET("1"),

    SYSIMPORT("2"),

    FILEIMPORT("3"),

    API_ADD("4");

    private final String value;

    MemberSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.epm.epbs.common.enums;

/**
 * What a base-data selection lists: the base-data objects of a catalog, or the values of one
 * base-data entity, through the platform's own selection.
 */
public enum BaseDataF7TypeEnum {

    CATALOG("1"),

    DATABASE("2");

    private final String code;

    BaseDataF7TypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

package kd.epm.epbs.common.enums.perm;

/**
 * What a text row of a referenced-model grant holds, stored in its datatype field: a filter on
 * the referenced model's records, or the fields to hide.
 */
public enum RefModelPermTypeEnum {

    QFILTER("qfilter"),

    FIELDS("fields");

    private final String type;

    RefModelPermTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

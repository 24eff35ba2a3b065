package kd.epm.epbs.common.model.bean.relation;

/**
 * How a business model field is linked (the field's "type"): to a dimension of the model's
 * dimension library, or to nothing (a plain field).
 */
public enum RelationTypeEnum {

    DIMLIB("1"),

    NOTHING("4");

    private final String type;

    RelationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The link the stored type names; a field of an unknown type is linked to nothing.
     */
    public static RelationTypeEnum getByType(String type) {
        for (RelationTypeEnum relationType : values()) {
            if (relationType.type.equals(type)) {
                return relationType;
            }
        }
        return NOTHING;
    }
}

package kd.epm.epbs.common.enums.model;

/**
 * The kinds of business model (the model's type): the business domain that holds the shared
 * dimensions, the multi-dimensional model kept in a cube, and the relation model kept in a
 * table.
 */
public enum BizModelTypeEnum {

    DOMAIN("1"),

    MULTI("2"),

    RELATION("3");

    private final String value;

    BizModelTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isMuitlModel() {
        return this == MULTI;
    }

    public boolean isRelationModel() {
        return this == RELATION;
    }

    /**
     * Whether this is a model holding data, not the domain.
     */
    public boolean isBizModel() {
        return this != DOMAIN;
    }

    /**
     * The kind stored as the given type, or null when there is none.
     */
    public static BizModelTypeEnum getBizModelType(String value) {
        for (BizModelTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    public static boolean isMuitlModel(String value) {
        return MULTI.value.equals(value);
    }
}

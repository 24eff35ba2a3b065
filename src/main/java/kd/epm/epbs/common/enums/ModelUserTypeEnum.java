package kd.epm.epbs.common.enums;

/**
 * Whom a right is given to: a user or a user group. The type is the entity of the user object, as
 * stored in the usertype fields.
 */
public enum ModelUserTypeEnum {

    USER("bos_user"),

    USERGROUP("bos_usergroup");

    private final String type;

    ModelUserTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The user type of a stored value: the type itself or the lower-case name (as a data role's
     * type holds it). Null for an empty or unknown value.
     */
    public static ModelUserTypeEnum indexOfVal(String val) {
        if (val == null || val.isEmpty()) {
            return null;
        }
        for (ModelUserTypeEnum e : values()) {
            if (e.type.equals(val) || e.name().equalsIgnoreCase(val)) {
                return e;
            }
        }
        return null;
    }
}

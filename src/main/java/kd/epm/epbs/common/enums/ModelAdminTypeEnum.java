package kd.epm.epbs.common.enums;

/**
 * How a user became a model admin, stored in the type field of epbs_model_admin.
 */
public enum ModelAdminTypeEnum {

    CREATOR("1");

    private final String type;

    ModelAdminTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

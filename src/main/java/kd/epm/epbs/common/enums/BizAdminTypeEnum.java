package kd.epm.epbs.common.enums;

/**
 * What an admin row of epbs_model_admin administers: a model, or an app type. The value is
 * stored in the admintype field; the form id is the entity the administered object belongs to.
 */
public enum BizAdminTypeEnum {

    EPBS_MODEL("1", "epbs_model"),

    EPBS_APPTYPE("2", "epbs_apptype");

    private final String value;

    private final String formId;

    BizAdminTypeEnum(String value, String formId) {
        this.value = value;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    /**
     * The admin type of objects of the entity, or null when no admin type belongs to it.
     */
    public static BizAdminTypeEnum getByFormId(String formId) {
        for (BizAdminTypeEnum e : values()) {
            if (e.formId.equals(formId)) {
                return e;
            }
        }
        return null;
    }
}

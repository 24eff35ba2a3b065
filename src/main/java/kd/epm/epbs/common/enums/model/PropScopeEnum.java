package kd.epm.epbs.common.enums.model;

/**
 * Where a custom property applies (the property's scope): here every business model of the
 * system model.
 */
public enum PropScopeEnum {

    COMMOM("1");

    private final String value;

    PropScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.epm.epbs.common.enums.model;

/**
 * Where a dimension view applies (the view's type): here every business model.
 */
public enum ViewScopeEnum {

    COMMOM("1");

    private final String value;

    ViewScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

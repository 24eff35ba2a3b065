package kd.epm.epbs.common.enums.model;

/**
 * Where a business model's data comes from (the model's modelsource): kept in this system, or
 * delivered by the accounting hub (EDAH), whose models need no unique-check fields.
 */
public enum BizModelSourceEnum {

    EPBS("0"),

    EDAH("1");

    private final String value;

    BizModelSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

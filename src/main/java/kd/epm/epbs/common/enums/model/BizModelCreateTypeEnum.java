package kd.epm.epbs.common.enums.model;

/**
 * How a field came into a business model (the field's createtype): a dimension selected by the
 * user, a dimension of the business domain, a dimension added with the domain, a dimension the
 * consolidation adds, or a new field of its own.
 */
public enum BizModelCreateTypeEnum {

    SELECTDIM("1"),

    BUSINESSDIM("2"),

    ADDDMIN("3"),

    CONSOLIDATION("4"),

    NEW_FIELD("5");

    private final String value;

    BizModelCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

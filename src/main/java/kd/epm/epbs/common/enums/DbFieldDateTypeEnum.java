package kd.epm.epbs.common.enums;

/**
 * Column types of a data-model table, by the type name the data model stores for a field.
 */
public enum DbFieldDateTypeEnum {

    LONG("long"),

    INTEGER("integer"),

    DATETIME("datetime"),

    DECIMAL("decimal"),

    BIGDECIMAL("bigdecimal"),

    BOOLEAN("boolean"),

    VARCHAR("varchar"),

    TEXT("text");

    private final String number;

    DbFieldDateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

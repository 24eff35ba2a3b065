package kd.epm.epbs.business.rules.enums;

/**
 * What a member of a rule scope names: a dimension member, a field value, or a custom property
 * value. The type is the text stored with the member in the rule configuration.
 */
public enum ScopeMemberTypeEnum {

    MEMBER("member"),

    FIELD("field"),

    CUSTOM_PROPERTY("customProperty");

    private final String type;

    ScopeMemberTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

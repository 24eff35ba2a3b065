package kd.epm.epbs.common.enums;

/**
 * What started a rule run, as stored on its log (type): a consolidation, a debug run, or a task
 * with its parameters.
 */
public enum RuleLogTypeEnum {

    MERGE("1"),

    RULE_DEBUG("2"),

    TASK_PARAM("3");

    private final String value;

    RuleLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package kd.epm.epbs.common.enums;

/**
 * Status of a business rule (status): only enabled rules run outside debugging.
 */
public enum RuleStatusEnum {

    ENABLE("1");

    private final String status;

    RuleStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Whether a segment of a rule is switched on (segment_isenable).
     */
    public enum RuleLogicStatusEnum {

        Enabled("1"),

        DisEnabled("0");

        private final String value;

        RuleLogicStatusEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}

package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An option picked in the rule designer: its value and its display text.
 */
public class RuleOptionProps {
    @JsonProperty("Value")
    String value;
    @JsonProperty("Text")
    String text;

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}

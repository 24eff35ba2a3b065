/*
 * Holds the Jackson-bound id and number of a model, plus a signature that joins the two.
 */
package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The business model an expression item reads from.
 */
public class RuleExpressionModel {
    @JsonProperty("Id")
    Long id;
    @JsonProperty("Number")
    String number;

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * A null id or number enters the text as null.
     */
    public String objToString() {
        return id + number;
    }
}

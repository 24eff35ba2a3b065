/*
 * Jackson-mapped expression node with capitalised JSON names. objToString concatenates the node's
 * own fields with the strings of its factors and its model.
 */
package kd.epm.epbs.business.rules.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epbs.common.enums.RuleExpressionNodeEnum;
import kd.epm.epbs.common.enums.RuleFactorFlagEnum;

import org.elasticsearch.common.Strings;

public  class RuleExpressionItem {
    @JsonProperty("Id")
    String id;
    @JsonProperty("NodeType")
    RuleExpressionNodeEnum nodeType;
    @JsonProperty("Factors")
    List<RuleFactor> ruleFactors;
    @JsonProperty("Text")
    String text;
    @JsonProperty("Model")
    RuleExpressionModel model;
    @JsonProperty("FactorFlag")
    RuleFactorFlagEnum factorFlag;

    public void setId( String id ) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public RuleExpressionNodeEnum getNodeType() {
        return nodeType;
    }

    public List<RuleFactor> getRuleFactors() {
        return ruleFactors;
    }

    public String getText() {
        // Writes "" back into the field, so after the first call the stored text is never null.
        if ( Strings.isNullOrEmpty( text ) ) {
            text = "";
        }
        return text;
    }

    public RuleExpressionModel getModel() {
        return model;
    }

    public void setFactorFlag( RuleFactorFlagEnum factorFlag ) {
        this.factorFlag = factorFlag;
    }

    public RuleFactorFlagEnum getFactorFlag() {
        return factorFlag;
    }

    public void setRuleFactors( List<RuleFactor> ruleFactors ) {
        this.ruleFactors = ruleFactors;
    }

    public String objToString() {

        // Reads the text field directly, so a null text prints "null" unless getText() ran first.
        // ruleFactors and model must be non-null, otherwise this throws NullPointerException. For
        // example, node type N, text "a", no factors and a model string "m" give "Nam".
        return nodeType + text + ruleFactors.stream().map( x -> x.objToString() ).collect( Collectors.joining() )
                + model.objToString();
    }
}

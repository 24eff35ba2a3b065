/*
 * Pairs a list of business rules with an argument map for one rule run; the constructor is
 * private, so instances come only from the create factories.
 */
package kd.epm.epbs.business.aspectservice.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.api.Rules;

public class RuleExecuteParameter {

    private List<Rules> bizRules = null;
    private Map<String, Object> args = null;

    private RuleExecuteParameter(List<Rules> bizRules, Map<String, Object> args) {
        this.bizRules = bizRules;
        this.args = args;
    }

    /**
     * Keeps the given list and map as passed, so a null args here makes getArgs return null.
     */
    public static RuleExecuteParameter create(List<Rules> bizRules, Map<String, Object> args) {
        return new RuleExecuteParameter(bizRules, args);
    }

    public static RuleExecuteParameter create(List<Rules> bizRules){
        // A new empty HashMap is supplied, so getArgs is never null for this form and callers can
        // put arguments into it.
        return new RuleExecuteParameter(bizRules, new HashMap<>());
    }


    public List<Rules> getBizRules() {
        return bizRules;
    }

    public Map<String, Object> getArgs() {
        return args;
    }
}

/*
 * Serializable holder for a rule filter: a value, a map from string keys to string sets, a
 * condition string and a string-to-string measure filter map. The constructor stores all four as
 * given, and each setter replaces the stored reference. No field is checked or copied, so callers
 * share the passed maps and sets.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class EPDMRuleFilter implements Serializable {

    private String value;

    private Map<String, Set<String>> ins;

    private String condition;

    private Map<String, String> measureFilter;

    public EPDMRuleFilter(String value, Map<String, Set<String>> ins, String condition,Map<String, String> measureFilter) {
        this.value = value;
        this.ins = ins;
        this.condition = condition;
        this.measureFilter = measureFilter;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, Set<String>> getIns() {
        return ins;
    }

    public void setIns(Map<String, Set<String>> ins) {
        this.ins = ins;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Map<String, String> getMeasureFilter() {
        return measureFilter;
    }

    public void setMeasureFilter(Map<String, String> measureFilter) {
        this.measureFilter = measureFilter;
    }
}

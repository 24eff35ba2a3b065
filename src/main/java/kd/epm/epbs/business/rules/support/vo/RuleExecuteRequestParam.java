/*
 * Serializable request naming the model, domain and rule to execute, with the rule type fixed by
 * the constructor.
 */
package kd.epm.epbs.business.rules.support.vo;

import java.io.Serializable;

public class RuleExecuteRequestParam implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Long modelId;

    private Long domainId;
    private Long ruleId;

    private final RuleType ruleType;

    // 临时规则
    private String content;

    /**
     * Without an explicit type, the request is a SINGLE_RULE.
     */
    public RuleExecuteRequestParam(Long modelId, Long domainId, Long ruleId) {
        this.modelId = modelId;
        this.domainId = domainId;
        this.ruleId = ruleId;
        this.ruleType = RuleType.SINGLE_RULE;
    }

    public RuleExecuteRequestParam(Long modelId, Long domainId, Long ruleId, RuleType ruleType) {
        this.modelId = modelId;
        this.domainId = domainId;
        this.ruleId = ruleId;
        this.ruleType = ruleType;
    }

    /**
     * Builds a SCRIPT_CONTENT_RULE request that carries rule text in content instead of a rule id,
     * so ruleId stays null.
     */
    public RuleExecuteRequestParam(Long modelId, Long domainId, String content) {
        this.modelId = modelId;
        this.domainId = domainId;
        this.content = content;

        this.ruleType = RuleType.SCRIPT_CONTENT_RULE;
    }

    /**
     * Constructors choose the type: (model, domain, ruleId) gives SINGLE_RULE and content gives
     * SCRIPT_CONTENT_RULE, while CATEGORY_RULE is reachable only through the explicit-type
     * constructor.
     */
    public enum RuleType {
        SINGLE_RULE, CATEGORY_RULE, SCRIPT_CONTENT_RULE
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}

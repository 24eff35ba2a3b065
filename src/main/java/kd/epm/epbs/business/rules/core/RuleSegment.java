/*
 * Named script segment that acts as a Rule with a fixed business model id. The shorter
 * constructors leave priority and id at 0, and the rule type stays null until setRuleType is
 * called.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.common.enums.RuleTypeEnum;

/**
 * 规则分段
 *
 */
public class RuleSegment extends SimpleScriptInfo implements Rule {

    private final long bizModelId;
    private int priority;
    private RuleTypeEnum ruleType;
    private long id;

    public RuleSegment(String name, String content, long bizModelId, int priority, long id) {
        super(name, content);
        // A non-zero value makes ComputingContext load the business model for the run.
        this.bizModelId = bizModelId;
        this.priority = priority;
        this.id = id;
    }

    public RuleSegment(String name, String content, long bizModelId, int priority) {
        super(name, content);
        this.bizModelId = bizModelId;
        this.priority = priority;
    }

    public RuleSegment(String name, String content, long bizModelId) {
        super(name, content);
        this.bizModelId = bizModelId;
    }

    @Override
    public String toString() {
        // Returns the script body, not the name.
        return getContent();
    }

    @Override
    public long getBizModelId() {
        return bizModelId;
    }

    public RuleTypeEnum getRuleType() {
        return ruleType;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setRuleType(RuleTypeEnum ruleType) {
        this.ruleType = ruleType;
    }

    @Override
    public int getPriority() {
        return priority;
    }
}

/*
 * Rule wrapping a named script whose id and business model id are both always 0; its rule type is
 * null until setRuleType is called.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.common.enums.RuleTypeEnum;

/**
 * 规则脚本
 *
 */
public class RuleScript extends SimpleScriptInfo implements Rule {

    private RuleTypeEnum  ruleType;

    public RuleScript(String name, String content) {
        super(name, content);
    }

    @Override
    public long getBizModelId() {
        // 0 tells ComputingContext not to load a business model.
        return 0;
    }

    public RuleTypeEnum getRuleType(){
        return ruleType;
    }

    @Override
    public long getId() {
        return 0;
    }

    public void setRuleType(RuleTypeEnum ruleType) {
        this.ruleType = ruleType;
    }

    @Override
    public String toString() {
        return getContent();
    }
}

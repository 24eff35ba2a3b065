/*
 * Script rule with a name and content, always of type CONFIG_PCCALC, whose id and priority are
 * fixed at construction.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.common.enums.RuleTypeEnum;

/**
 * 规则参数配置引擎专用规则
 */

public class PcCalcRuleSegment extends SimpleScriptInfo  implements Rule {
    private final long id;
    private final int priority;

    public PcCalcRuleSegment(String name, String content, long id, int priority) {
        super(name, content);
        this.id = id;
        this.priority = priority;
    }

    @Override
    public String toString() {
        return getContent();
    }

    @Override
    public RuleTypeEnum getRuleType() {
        return RuleTypeEnum.CONFIG_PCCALC;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public long getBizModelId() {
        // A business model id of 0 makes ComputingContext skip loading a business model for this
        // rule.
        return 0;
    }
}

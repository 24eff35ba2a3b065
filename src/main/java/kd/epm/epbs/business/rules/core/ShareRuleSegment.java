/*
 * Holds a shared-configuration rule as a named script body, with an id and a priority. Its rule
 * type is always `CONFIG_SHARE`, its business model id is always 0, and its text form is the
 * script content.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.common.enums.RuleTypeEnum;

public class ShareRuleSegment extends SimpleScriptInfo implements Rule {

    private final long id;

    private final int priority;

    public ShareRuleSegment(String name, String content,long id,int priority) {
        super(name, content);
        this.id = id;
        this.priority = priority;
    }



    @Override
    public String toString() {
        // Printing a segment shows its script content rather than its name.
        return this.getContent();
    }

    @Override
    public RuleTypeEnum getRuleType() {
        return RuleTypeEnum.CONFIG_SHARE;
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
        return 0;
    }
}

/*
 * Holds a debug level and its message text, set once by the constructor and read through the two
 * getters.
 */
package kd.epm.epbs.business.rules.support.log;

import java.io.Serializable;

/**
 * One message a rule script wrote while running, with its level.
 */
public class BizRuleDebugLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BizRuleDebugLogInfoEnum level;

    private final String info;

    /**
     * Neither argument is checked; a null is kept as given.
     */
    public BizRuleDebugLogInfo(BizRuleDebugLogInfoEnum level, String info) {
        this.level = level;
        this.info = info;
    }

    public BizRuleDebugLogInfoEnum getLevel() {
        return level;
    }

    public String getInfo() {
        return info;
    }
}

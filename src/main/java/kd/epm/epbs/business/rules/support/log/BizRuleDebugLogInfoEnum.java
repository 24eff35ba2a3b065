package kd.epm.epbs.business.rules.support.log;

/**
 * Level of a rule debug message: LOG is written by the rule's log function, DEBUG by debug.
 */
public enum BizRuleDebugLogInfoEnum {
    LOG,
    DEBUG
}

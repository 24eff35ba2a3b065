package kd.epm.epbs.common.enums;

/**
 * Side of a rule equation an expression item stands on, as the rule designer sends it
 * (FactorFlag): the target written to, or a source read from.
 */
public enum RuleFactorFlagEnum {

    Target,

    Source
}

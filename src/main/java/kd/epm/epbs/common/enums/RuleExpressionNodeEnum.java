package kd.epm.epbs.common.enums;

/**
 * Kinds of item in a rule expression, as the rule designer sends them (NodeType): a dimension
 * member combination turns into a formula, any other item is taken as its text.
 */
public enum RuleExpressionNodeEnum {

    Dim,

    Function,

    Operator,

    Text
}

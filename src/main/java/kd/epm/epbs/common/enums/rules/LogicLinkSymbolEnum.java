package kd.epm.epbs.common.enums.rules;

/**
 * Words that link the conditions of a rule function's filter; the name is the word.
 */
public enum LogicLinkSymbolEnum {

    AND,

    OR
}

package kd.epm.epbs.common.formula.expr;

/**
 * Marks an expression node that is a function call.
 */
public interface Functional {
}

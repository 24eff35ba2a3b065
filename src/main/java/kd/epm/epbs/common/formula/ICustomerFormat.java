package kd.epm.epbs.common.formula;

import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.OperationType;

/**
 * Hooks called while an expression tree is written back as text: before and after each node, on
 * each operator symbol, and to decide whether a binary operand is bracketed.
 */
public interface ICustomerFormat {

    void beforeOutput(Expression ex, StringBuffer sb);

    void afterOutput(Expression ex, StringBuffer sb);

    String formatOP(String op);

    /**
     * Whether the operand expression of myself is bracketed: by default when myself binds more
     * tightly. The writer brackets a right operand of equal priority by itself where order matters.
     */
    default boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {
        return OperationType.comparePRI(myself.getOperationType(), expression.getOperationType()) > 0;
    }
}

/*
 * Writes a one-operand operator node as formula text: output and write use the format's spelling
 * of the operator, while outputEncodeExpr writes it as stored and hands the encoder to the
 * operand.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * operation operand, or operand% for the postfix percent. An operator operand is bracketed. A
 * prefix operator written after other text is set off by one space (a* -b), which a format may
 * drop in beforeOutput.
 */
public class UnaryOperationExpr extends OperationExpr {

    private final Expression operand;

    public UnaryOperationExpr(String operation, int operationType, Expression operand) {
        super(operation, operationType);
        this.operand = operand;
    }

    public Expression getOperand() {
        return operand;
    }

    /**
     * Only PERCENT is postfix; NOT and the signs are written before the operand.
     */
    private boolean isPostfix() {
        return getOperationType() == OperationType.PERCENT;
    }

    @Override
    public void output(StringBuffer sb, ICustomerFormat format) {
        // At the start of the text no space is added, so -a stays -a, while after x* it becomes x*
        // -a.
        if (!isPostfix() && sb.length() > 0) {
            sb.append(' ');
        }
        super.output(sb, format);
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        if (!isPostfix()) {
            sb.append(format.formatOP(getOperation()));
        }
        // Only a binary operand is bracketed: negative of a+b gives -(a+b), percent of a+b gives
        // (a+b)%.
        boolean bracket = operand instanceof BinaryOperationExpr;
        if (bracket) {
            sb.append('(');
        }
        operand.output(sb, format);
        if (bracket) {
            sb.append(')');
        }
        if (isPostfix()) {
            sb.append(format.formatOP(getOperation()));
        }
    }

    @Override
    public void outputEncodeExpr(StringBuffer sb, Function<FunctionExpr, String> encoder) {
        // Repeats output's spacing rule, as this path does not pass through output.
        if (!isPostfix()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(getOperation());
        }
        boolean bracket = operand instanceof BinaryOperationExpr;
        if (bracket) {
            sb.append('(');
        }
        operand.outputEncodeExpr(sb, encoder);
        if (bracket) {
            sb.append(')');
        }
        if (isPostfix()) {
            sb.append(getOperation());
        }
    }
}

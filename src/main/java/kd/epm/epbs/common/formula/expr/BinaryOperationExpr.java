/*
 * Binary operator node that writes itself back as infix text with only the brackets needed to keep
 * the tree's grouping. write and outputEncodeExpr take the same steps (left operand, operator,
 * right operand) and differ only in that write goes through a format's hooks and operator symbol
 * while outputEncodeExpr uses the plain format and passes the encoder down so calls become codes.
 * Both decide brackets through needBracket, which first asks the format and then adds the cases of
 * equal priority.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * left operation right.
 */
public class BinaryOperationExpr extends OperationExpr {

    private final Expression left;

    private final Expression right;

    public BinaryOperationExpr(String operation, int operationType, Expression left, Expression right) {
        super(operation, operationType);
        this.left = left;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        // Only a binary operand can get brackets here; a call, name, constant or unary node is
        // written as it is.
        boolean bracket = needBracket(left, false, format);
        openBracket(sb, bracket);
        left.output(sb, format);
        closeBracket(sb, bracket);
        sb.append(format.formatOP(getOperation()));
        bracket = needBracket(right, true, format);
        openBracket(sb, bracket);
        right.output(sb, format);
        closeBracket(sb, bracket);
    }

    @Override
    public void outputEncodeExpr(StringBuffer sb, Function<FunctionExpr, String> encoder) {
        boolean bracket = needBracket(left, false, PLAIN_FORMAT);
        openBracket(sb, bracket);
        left.outputEncodeExpr(sb, encoder);
        closeBracket(sb, bracket);
        // The symbol is written as stored, without the formatOP hook.
        sb.append(getOperation());
        bracket = needBracket(right, true, PLAIN_FORMAT);
        openBracket(sb, bracket);
        right.outputEncodeExpr(sb, encoder);
        closeBracket(sb, bracket);
    }

    private boolean needBracket(Expression operand, boolean isRight, ICustomerFormat format) {
        if (!(operand instanceof BinaryOperationExpr)) {
            return false;
        }
        BinaryOperationExpr child = (BinaryOperationExpr) operand;
        if (format.needBracket(this, child)) {
            return true;
        }
        // a-(b+c), a/(b*c): on the right, an operand of equal priority keeps its brackets unless
        // both are the same associative operation; power groups from the right, so (a^b)^c keeps
        // them on the left.
        int cmp = OperationType.comparePRI(getOperationType(), child.getOperationType());
        // With unequal priorities the format's answer stands.
        if (cmp != 0) {
            return false;
        }
        // Worked example: a-(b-c) keeps its brackets because - is not associative, while a+(b+c)
        // and a*(b*c) lose theirs.
        if (isRight) {
            return !(getOperationType() == child.getOperationType() && isAssociative());
        }
        // On the left only power keeps equal-priority brackets; (a-b)-c is written a-b-c, which
        // the parser groups from the left again.
        return getOperationType() == OperationType.POWER;
    }

    /**
     * These five give the same result however they group, so a right operand of the same type
     * drops its brackets.
     */
    private boolean isAssociative() {
        int type = getOperationType();
        return type == OperationType.ADD || type == OperationType.MUL || type == OperationType.CONCAT
                || type == OperationType.AND || type == OperationType.OR;
    }

    private static void openBracket(StringBuffer sb, boolean bracket) {
        if (bracket) {
            sb.append('(');
        }
    }

    private static void closeBracket(StringBuffer sb, boolean bracket) {
        if (bracket) {
            sb.append(')');
        }
    }
}

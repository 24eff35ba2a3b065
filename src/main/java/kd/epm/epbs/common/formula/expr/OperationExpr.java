package kd.epm.epbs.common.formula.expr;

/**
 * An operator node: its symbol as written and its OperationType code.
 */
public abstract class OperationExpr extends Expression {

    private final String operation;

    private final int operationType;

    protected OperationExpr(String operation, int operationType) {
        this.operation = operation;
        this.operationType = operationType;
    }

    public String getOperation() {
        return operation;
    }

    public int getOperationType() {
        return operationType;
    }
}

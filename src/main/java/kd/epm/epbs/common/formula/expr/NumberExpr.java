package kd.epm.epbs.common.formula.expr;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A decimal constant (1.5, 2E3) or a percentage (50%), kept as written.
 */
public class NumberExpr extends Expression {

    private final String text;

    public NumberExpr(String text) {
        this.text = text;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(text);
    }
}

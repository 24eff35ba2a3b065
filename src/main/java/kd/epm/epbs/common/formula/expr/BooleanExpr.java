/*
 * Constant node for a boolean literal; it writes back its stored text, so the written case
 * survives.
 */
package kd.epm.epbs.common.formula.expr;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * TRUE or FALSE, kept as written.
 */
public class BooleanExpr extends Expression {

    private final String text;

    public BooleanExpr(String text) {
        this.text = text;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(text);
    }
}

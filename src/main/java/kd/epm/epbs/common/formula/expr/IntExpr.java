/*
 * Constant node for an integer literal such as 42; the parser makes it only for digits with no
 * dot, exponent or percent.
 */
package kd.epm.epbs.common.formula.expr;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * An integer constant, kept as written.
 */
public class IntExpr extends Expression {

    private final String text;

    public IntExpr(String text) {
        this.text = text;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(text);
    }
}

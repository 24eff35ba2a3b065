package kd.epm.epbs.common.formula.expr;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A name: a variable, a cell reference or the code of an encoded formula.
 */
public class NameExpr extends Expression {

    private final String name;

    public NameExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(name);
    }
}

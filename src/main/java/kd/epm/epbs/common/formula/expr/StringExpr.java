package kd.epm.epbs.common.formula.expr;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A text constant. It is written back in the quote it was written in; toString gives the plain
 * value.
 */
public class StringExpr extends Expression {

    private final String value;

    private final char quote;

    public StringExpr(String value, char quote) {
        this.value = value;
        this.quote = quote;
    }

    public String getValue() {
        return value;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        sb.append(quote);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == quote || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        sb.append(quote);
    }

    @Override
    public String toString() {
        return value;
    }
}

package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A node of a parsed formula. A node writes itself back as formula text; toString gives that
 * text, except that a text constant gives its plain value.
 */
public abstract class Expression {

    /**
     * Writes nodes unchanged.
     */
    protected static final ICustomerFormat PLAIN_FORMAT = new ICustomerFormat() {
        @Override
        public void beforeOutput(Expression ex, StringBuffer sb) {
        }

        @Override
        public void afterOutput(Expression ex, StringBuffer sb) {
        }

        @Override
        public String formatOP(String op) {
            return op;
        }
    };

    private String uuid;

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public void output(StringBuffer sb) {
        output(sb, PLAIN_FORMAT);
    }

    public void output(StringBuffer sb, ICustomerFormat format) {
        format.beforeOutput(this, sb);
        write(sb, format);
        format.afterOutput(this, sb);
    }

    /**
     * Writes the text with every outermost function call replaced by the code the encoder gives
     * for it; the call keeps the code as its UUID.
     */
    public void outputEncodeExpr(StringBuffer sb, Function<FunctionExpr, String> encoder) {
        output(sb);
    }

    protected abstract void write(StringBuffer sb, ICustomerFormat format);

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        output(sb);
        return sb.toString();
    }
}

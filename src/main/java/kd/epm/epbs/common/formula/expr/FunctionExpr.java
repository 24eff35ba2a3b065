/*
 * Function-call node holding a name and its parsed parameters; it writes back as name(p1,p2) with
 * commas and no spaces, each parameter passing through the same format.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.List;
import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * name(p1,p2,...).
 */
public class FunctionExpr extends Expression implements Functional {

    private String funcionName;

    private final List<Expression> parameters;

    public FunctionExpr(String funcionName, List<Expression> parameters) {
        this.funcionName = funcionName;
        this.parameters = parameters;
    }

    public String getFuncionName() {
        return funcionName;
    }

    public void setFuncionName(String funcionName) {
        this.funcionName = funcionName;
    }

    public List<Expression> getParameters() {
        return parameters;
    }

    @Override
    protected void write(StringBuffer sb, ICustomerFormat format) {
        // The name, brackets and commas bypass the format's hooks; the parameters and this node as
        // a whole still reach them.
        sb.append(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            parameters.get(i).output(sb, format);
        }
        sb.append(')');
    }

    /**
     * The encoder is asked for a code each time the node is written, so writing it twice gives two
     * codes and the UUID keeps the last.
     */
    @Override
    public void outputEncodeExpr(StringBuffer sb, Function<FunctionExpr, String> encoder) {
        String code = encoder.apply(this);
        setUUID(code);
        sb.append(code);
    }
}

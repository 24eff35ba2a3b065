package kd.epm.epbs.business.rules.support.parse;

import java.util.List;

/**
 * An expression added to a calculation: its encoded text, the codes of the formulas in it, or the
 * error its parse ended with. Equality is identity, so each added expression has its own queue.
 */
public class ExpressStatus {

    private final String parseExpr;

    private final Exception exception;

    private List<String> childParseExpr;

    public ExpressStatus(String parseExpr) {
        this(parseExpr, null);
    }

    public ExpressStatus(String parseExpr, Exception exception) {
        this.parseExpr = parseExpr;
        this.exception = exception;
    }

    public String getParseExpr() {
        return parseExpr;
    }

    public boolean hasException() {
        return exception != null;
    }

    public Exception getException() {
        return exception;
    }

    public List<String> getChildParseExpr() {
        return childParseExpr;
    }

    public void setChildParseExpr(List<String> childParseExpr) {
        this.childParseExpr = childParseExpr;
    }
}

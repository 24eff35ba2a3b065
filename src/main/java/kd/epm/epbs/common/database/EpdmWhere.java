package kd.epm.epbs.common.database;

import java.io.Serializable;

/**
 * A where clause (with its WHERE keyword when the builder wrote one) and the values of its ?
 * placeholders, in order.
 */
public class EpdmWhere implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String condition;

    private final Object[] vars;

    public EpdmWhere(String condition) {
        this(condition, new Object[0]);
    }

    public EpdmWhere(String condition, Object[] vars) {
        this.condition = condition;
        this.vars = vars == null ? new Object[0] : vars;
    }

    public String getCondition() {
        return condition;
    }

    public Object[] getVars() {
        return vars;
    }

    /**
     * The condition with a leading WHERE, whether or not it was written with one.
     */
    public String toWhereSql() {
        if (condition == null || condition.trim().isEmpty()) {
            return "";
        }
        String c = condition.trim();
        return c.regionMatches(true, 0, "WHERE ", 0, 6) ? " " + c : " WHERE " + c;
    }

    @Override
    public String toString() {
        return condition;
    }
}

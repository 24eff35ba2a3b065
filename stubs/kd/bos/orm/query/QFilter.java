// Stand-in for the platform's query filter: property, comparison and value, with AND/OR nests.
// Host.db.Orm turns it into SQL against the entity's tables.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.orm.ORMHint;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();
    /** Set for QFilter.of: a raw expression whose '?' take the values. */
    private Object[] expressionParams;
    /** Set for QFilter.join: the condition added to the join of the joined property's entry. */
    private QFilter joinFilter;
    private String joinProperty;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(expression, null, null);
        f.expressionParams = params == null ? new Object[0] : params;
        return f;
    }

    /**
     * In this stub the property, hint and withEntry arguments are ignored, and the result is a 1=1
     * expression that only carries joinProperty and joinFilter, whereas the platform's join takes
     * its join type from the hint.
     */
    public static QFilter join(String property, String joinProperty, QFilter joinFilter, ORMHint.JoinHint hint, boolean withEntry) {
        QFilter f = of("1=1");
        f.joinProperty = joinProperty;
        f.joinFilter = joinFilter;
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(false, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        f.nests.addAll(nests);
        f.expressionParams = expressionParams;
        f.joinFilter = joinFilter;
        f.joinProperty = joinProperty;
        return f;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public Object[] getExpressionParams() {
        return expressionParams;
    }

    public boolean isExpression() {
        return expressionParams != null;
    }

    public QFilter getJoinFilter() {
        return joinFilter;
    }

    public String getJoinProperty() {
        return joinProperty;
    }

    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    /** This filter's own condition and the conditions of its nests, flattened, without their links. */
    public QFilter[] recombine() {
        List<QFilter> all = new ArrayList<>();
        QFilter head = new QFilter(property, cp, value);
        head.expressionParams = expressionParams;
        head.joinFilter = joinFilter;
        head.joinProperty = joinProperty;
        all.add(head);
        for (QFilterNest nest : nests) {
            all.addAll(java.util.Arrays.asList(nest.getFilter().recombine()));
        }
        return all.toArray(new QFilter[0]);
    }

    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new KDException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String serialized) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serialized)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(isExpression() ? property : property + " " + cp + " " + value);
        for (QFilterNest nest : nests) {
            sb.append(nest.isAnd() ? " AND (" : " OR (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** One AND or OR part added to a filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final boolean and;
        private final QFilter filter;

        public QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public String getOp() {
            return and ? "AND" : "OR";
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}

package kd.epm.epbs.common.util;

import java.util.function.Function;

import kd.bos.orm.query.QFilter;

/**
 * Builds one filter out of conditions: add joins a condition with "and", or with "or".
 */
public class QFBuilder {

    private QFilter filter;

    public QFBuilder() {
    }

    public QFBuilder(String field, String cp, Object value) {
        this.filter = new QFilter(field, cp, value);
    }

    public QFBuilder add(String field, String cp, Object value) {
        QFilter qf = new QFilter(field, cp, value);
        filter = filter == null ? qf : filter.and(qf);
        return this;
    }

    public QFBuilder and(String field, String cp, Object value) {
        return add(field, cp, value);
    }

    public QFBuilder or(String field, String cp, Object value) {
        QFilter qf = new QFilter(field, cp, value);
        filter = filter == null ? qf : filter.or(qf);
        return this;
    }

    /**
     * Null when no condition was given.
     */
    public QFilter toFilter() {
        return filter;
    }

    public QFilter[] toArray() {
        return filter == null ? new QFilter[0] : new QFilter[]{filter};
    }

    /**
     * The filters the function makes of the items, joined with "or"; null when there are no items.
     */
    public static <T> QFilter iterator2AllOr(Iterable<T> items, Function<T, QFilter> toFilter) {
        QFilter result = null;
        for (T item : items) {
            QFilter qf = toFilter.apply(item);
            result = result == null ? qf : result.or(qf);
        }
        return result;
    }
}

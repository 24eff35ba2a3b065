package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

/**
 * Builds a filter out of conditions: add joins a condition with "and", or joins the conditions so
 * far with "or" to one more. The and-joined conditions stay apart until toFilter joins them, so a
 * condition can still be removed by its field.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(8);

    public QFBuilder() {
    }

    public QFBuilder(String field, String cp, Object value) {
        filters.add(new QFilter(field, cp, value));
    }

    public QFBuilder add(String field, String cp, Object value) {
        filters.add(new QFilter(field, cp, value));
        return this;
    }

    /**
     * Joins the filter with "and"; a null filter adds nothing.
     */
    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder and(String field, String cp, Object value) {
        return add(field, cp, value);
    }

    public QFBuilder or(String field, String cp, Object value) {
        QFilter qf = new QFilter(field, cp, value);
        QFilter filter = toFilter();
        filters.clear();
        filters.add(filter == null ? qf : filter.or(qf));
        return this;
    }

    /**
     * Drops the and-joined conditions on the field.
     */
    public QFBuilder remove(String field) {
        filters.removeIf(f -> field.equals(f.getProperty()));
        return this;
    }

    /**
     * The and-joined conditions.
     */
    public List<QFilter> getFilters() {
        return filters;
    }

    /**
     * All conditions joined in one filter; null when no condition was given.
     */
    public QFilter toFilter() {
        if (filters.isEmpty()) {
            return null;
        }
        QFilter filter = filters.get(0).copy();
        for (int i = 1; i < filters.size(); i++) {
            filter.and(filters.get(i));
        }
        filters.clear();
        filters.add(filter);
        return filter;
    }

    /**
     * The conditions, to be met all.
     */
    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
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

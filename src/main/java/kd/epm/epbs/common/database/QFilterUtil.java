/*
 * Renders QFilter trees as SQL on a data model's table and rewrites filters to suit it. toString
 * walks a filter and its nests, writing each node either with ? placeholders whose values go into
 * a caller's list, read back with getVars, or with inline literals. toDbQFilters maps property
 * names onto the table's columns first, and mddLikeQFilters turns like filters on dimension fields
 * into in filters over member numbers, which toString then writes as IN lists.
 */
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * QFilters turned into SQL on a data model's table.
 */
public class QFilterUtil {

    /**
     * Whether the column list holds the column, ignoring case.
     */
    public static boolean contains(List<String> cols, String col) {
        // A null list or column counts as not contained.
        if (cols == null || col == null) {
            return false;
        }
        for (String c : cols) {
            if (c.equalsIgnoreCase(col)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The filter (with its nests) as SQL. With useParams the values become ? placeholders and are
     * appended to params in placeholder order; otherwise they are written as literals.
     */
    public static String toString(boolean useParams, QFilter filter, List<Object> params) {
        StringBuilder sql = new StringBuilder(single(useParams, filter, params));
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            // Nests follow the filter left to right; e.g. a = 1 with an AND nest b = 2 gives "(a =
            // ? AND (b = ?))" and params [1, 2].
            sql.append(nest.isAnd() ? " AND (" : " OR (").append(toString(useParams, nest.getFilter(), params)).append(')');
        }
        // The whole is bracketed only when there are nests, so a nest's OR cannot bind to
        // surrounding text.
        return filter.getNests(false).isEmpty() ? sql.toString() : "(" + sql + ")";
    }

    private static String single(boolean useParams, QFilter filter, List<Object> params) {
        if (filter.isExpression()) {
            String expression = filter.getProperty();
            Object[] values = filter.getExpressionParams();
            // With params the expression's own ? marks are kept and its values appended in order.
            if (useParams) {
                for (Object v : values) {
                    params.add(v);
                }
                return expression;
            }
            int from = 0;
            for (Object v : values) {
                // Each ? is replaced by the next value's literal and the search resumes after the
                // inserted text, so a ? inside a literal is left alone: "x = ? AND y = ?" with
                // ["a?", 2] gives "x = 'a?' AND y = 2". Values beyond the marks are dropped.
                int at = expression.indexOf('?', from);
                if (at < 0) {
                    break;
                }
                String lit = literal(v);
                expression = expression.substring(0, at) + lit + expression.substring(at + 1);
                from = at + lit.length();
            }
            return expression;
        }
        // The operator is matched trimmed and lower-cased, then written upper-case, so "like"
        // becomes LIKE.
        String cp = filter.getCP().trim().toLowerCase(Locale.ROOT);
        String property = filter.getProperty();
        Object value = filter.getValue();
        switch (cp) {
            case "is null":
            case "is not null":
                return property + " " + cp.toUpperCase(Locale.ROOT);
            case "in":
            case "not in": {
                Collection<?> values = values(value);
                // An empty or null value list gives a condition always false for in and always
                // true for not in, instead of an empty IN list.
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                List<String> marks = new ArrayList<>(values.size());
                for (Object v : values) {
                    marks.add(value(useParams, v, params));
                }
                return property + ("in".equals(cp) ? " IN (" : " NOT IN (") + String.join(",", marks) + ")";
            }
            case "ftlike":
                // ftlike matches the value anywhere: "ab" gives LIKE '%ab%'.
                return property + " LIKE " + value(useParams, "%" + value + "%", params);
            default:
                return property + " " + cp.toUpperCase(Locale.ROOT) + " " + value(useParams, value, params);
        }
    }

    /**
     * Collections are used as they are, object arrays as lists, primitive arrays element by
     * element through reflection, any other value as one element and null as none.
     */
    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return value == null ? new ArrayList<>(0) : java.util.Collections.singletonList(value);
    }

    private static String value(boolean useParams, Object value, List<Object> params) {
        if (useParams) {
            params.add(value);
            return "?";
        }
        return literal(value);
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        // A date is written as a timestamp literal, e.g. '2024-01-31 00:00:00.0', which the
        // database compares as a date.
        if (value instanceof java.util.Date) {
            return "'" + new java.sql.Timestamp(((java.util.Date) value).getTime()) + "'";
        }
        // Other values become quoted text with each single quote doubled: it's gives 'it''s'.
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * The collected parameter values; null when there are none.
     */
    public static Object[] getVars(List<Object> params) {
        // Null rather than an empty array when no placeholders were written.
        return params == null || params.isEmpty() ? null : params.toArray();
    }

    /**
     * Points each filter (and its nests) at the table's columns: a property whose "f"-prefixed
     * name is a column becomes that column. The list's elements are replaced; the list is
     * returned.
     */
    public static List<QFilter> toDbQFilters(List<QFilter> filters, List<String> cols) {
        if (filters == null) {
            return null;
        }
        for (int i = 0; i < filters.size(); i++) {
            filters.set(i, toDbQFilter(filters.get(i), cols));
        }
        return filters;
    }

    private static QFilter toDbQFilter(QFilter filter, List<String> cols) {
        QFilter result;
        if (filter.isExpression()) {
            // Expression filters are rebuilt with their text unchanged, not mapped to columns.
            result = QFilter.of(filter.getProperty(), filter.getExpressionParams());
        } else {
            // E.g. property "number" with columns [fid, fnumber] becomes "fnumber"; a property
            // that is already a column stays, and either is lower-cased.
            String property = filter.getProperty().trim();
            String column = "f" + property;
            if (!contains(cols, property) && contains(cols, column)) {
                property = column;
            }
            result = new QFilter(property.toLowerCase(Locale.ROOT), filter.getCP(), filter.getValue());
        }
        // Nests are mapped the same way and joined back with their own AND or OR.
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            QFilter nested = toDbQFilter(nest.getFilter(), cols);
            result = nest.isAnd() ? result.and(nested) : result.or(nested);
        }
        return result;
    }

    /**
     * Turns each "like", "not like" or "ftlike" filter on a dimension field of the multidimensional
     * model into an "in" filter with the numbers of the field's members that match (or, for "not
     * like", that do not), as the cube filters members only by number. In the pattern "%" stands
     * for any text and "_" for one character; ftlike matches anywhere in the number. The list's
     * elements are replaced.
     */
    public static void mddLikeQFilters(List<QFilter> filters, BizModelBean bizModel, boolean ignoreCase) {
        if (filters == null) {
            return;
        }
        for (int i = 0; i < filters.size(); i++) {
            QFilter filter = filters.get(i);
            if (filter.isExpression() || filter.getCP() == null) {
                continue;
            }
            String cp = filter.getCP().trim().toLowerCase(Locale.ROOT);
            if (!"like".equals(cp) && !"not like".equals(cp) && !"ftlike".equals(cp)) {
                continue;
            }
            IBizModelDim field = bizModel.getBizModelDim(filter.getProperty());
            // Filters are left as they are when the field is unknown to the model, is a metric, or
            // has a null value.
            if (field == null || Boolean.TRUE.equals(field.isMetric()) || filter.getValue() == null) {
                continue;
            }
            // The pattern must match the whole number, so ftlike is wrapped in % to match
            // anywhere.
            String like = "ftlike".equals(cp) ? "%" + filter.getValue() + "%" : filter.getValue().toString();
            Pattern pattern = Pattern.compile(likeToRegex(like), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
            boolean match = !"not like".equals(cp);
            Set<String> numbers = new LinkedHashSet<>(16);
            for (MemberBean member : field.getMembers()) {
                // E.g. members 1001, 1002 and 2001 with like "10%" give in [1001, 1002], and not
                // like gives in [2001]; with no match the set is empty, which toString writes as 1
                // = 0.
                if (pattern.matcher(member.getNumber()).matches() == match) {
                    numbers.add(member.getNumber());
                }
            }
            QFilter inFilter = new QFilter(filter.getProperty(), "in", numbers);
            // The original filter's nests are carried over onto the new in filter.
            for (QFilter.QFilterNest nest : filter.getNests(false)) {
                inFilter = nest.isAnd() ? inFilter.and(nest.getFilter()) : inFilter.or(nest.getFilter());
            }
            filters.set(i, inFilter);
        }
    }

    private static String likeToRegex(String like) {
        StringBuilder regex = new StringBuilder(like.length() + 8);
        StringBuilder literal = new StringBuilder();
        // Runs of plain characters are quoted so regex characters in the pattern match themselves:
        // "A.%_" gives \QA.\E.*. as the regex.
        for (char c : like.toCharArray()) {
            if (c == '%' || c == '_') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return regex.toString();
    }
}

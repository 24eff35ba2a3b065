/*
 * Builds PersistedArrayRow rows from maps, converts values to a DataType's Java class, and tests a
 * row's Object[] against QFilter lists in memory. filter calls test for each filter. test
 * evaluates nests recursively and gives each single condition to testSingle. testSingle uses
 * compare, in and like, or sends an expression filter to testExpression, which asks the database.
 * Text-to-date conversion in convertValue and compare goes through toNormalDate, which tries OLAP
 * date text first.
 */
package kd.epm.epbs.common.util.epdm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.OlapDateUtils;

/**
 * Rows of the data engine: building rows, converting values to field types and testing rows
 * against filters in memory.
 */
public class DataSetRowUtil {

    /**
     * A row whose fields are the map's keys, typed by their values.
     */
    public static Row createRow(Map<String, Object> row) {
        // Field order follows the map's iteration order, so a LinkedHashMap keeps the caller's
        // order and a HashMap may not. A null value gets NullType.
        Field[] fields = new Field[row.size()];
        Object[] values = new Object[row.size()];
        int i = 0;
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            fields[i] = new Field(entry.getKey(), getObjectDataType(entry.getValue()));
            values[i++] = entry.getValue();
        }
        return createRow(new RowMeta(fields), values);
    }

    /**
     * A row laid out as the business model's fields, in the model's order; a field the map lacks
     * (looked up by number, ignoring case) is null.
     */
    public static Row createRow(Map<String, Object> row, BizModelBean bizModel) {
        // Keys are lower-cased with Locale.ROOT so matching does not depend on the default locale.
        // Two keys that differ only in case collide, and the later one in iteration order wins.
        Map<String, Object> lower = new java.util.HashMap<>(row.size());
        row.forEach((k, v) -> lower.put(k.toLowerCase(Locale.ROOT), v));
        List<Field> fields = new ArrayList<>(16);
        List<Object> values = new ArrayList<>(16);
        // Fields follow the order of the model's field map values. Map keys that are not model
        // fields are dropped.
        bizModel.getBizModelFieldMap().values().forEach(f -> {
            String number = f.getNumber();
            Object value = lower.get(number.toLowerCase(Locale.ROOT));
            // The type comes from the value, not the model, so a field missing from the map is
            // NullType.
            fields.add(new Field(number, getObjectDataType(value)));
            values.add(value);
        });
        return createRow(new RowMeta(fields.toArray(new Field[0])), values.toArray());
    }

    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return new PersistedArrayRow(rowMeta, values);
    }

    public static String s(Object value) {
        return D.s(value);
    }

    public static boolean isNumeric(String text) {
        return NumberUtil.isBigDecimal(text);
    }

    /**
     * A date from OLAP date text or from plain date text; null when the text is no date.
     */
    public static Date toNormalDate(String text) {
        Date date = OlapDateUtils.olapDateToDate(text);
        return date != null ? date : D.toDate(text);
    }

    public static DataType getObjectDataType(Object value) {
        return value == null ? DataType.NullType : DataType.fromJavaType(value.getClass());
    }

    /**
     * The value converted to the type's Java class; null stays null, and a value that does not
     * convert is returned as it is.
     */
    public static Object convertValue(DataType type, Object value) {
        // A null type passes the value through unchanged, as does a null value.
        if (value == null || type == null) {
            return value;
        }
        try {
            if (DataType.StringType.equals(type)) {
                // A Date becomes text through OlapDateUtils.parseOlapDate. Every other value uses
                // toString.
                return value instanceof Date ? OlapDateUtils.parseOlapDate((Date) value) : value.toString();
            }
            if (DataType.LongType.equals(type)) {
                // Text goes through BigDecimal, so "12.7" becomes 12L. Text like "abc" throws
                // NumberFormatException, which is caught below and returns the value unchanged.
                return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
            }
            if (DataType.IntegerType.equals(type)) {
                return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(value.toString().trim()).intValue();
            }
            if (DataType.BigDecimalType.equals(type)) {
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            }
            if (DataType.DoubleType.equals(type)) {
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
            }
            if (DataType.BooleanType.equals(type)) {
                return value instanceof Boolean ? value : D.x(value);
            }
            if (DataType.DateType.equals(type) || DataType.TimestampType.equals(type)) {
                Date date = value instanceof Date ? (Date) value : toNormalDate(value.toString());
                // Text that neither date parser reads is returned as it came.
                if (date == null) {
                    return value;
                }
                return DataType.TimestampType.equals(type) ? new Timestamp(date.getTime()) : date;
            }
        } catch (NumberFormatException e) {
            return value;
        }
        // Types not listed above return the value unchanged.
        return value;
    }

    public static boolean filter(Object[] values, List<QFilter> filters, RowMetaPlus meta) {
        // A null or empty filter list lets every row pass.
        return filter(values, filters, meta, filters == null || filters.isEmpty());
    }

    /**
     * Whether the row meets all filters; with emptyFilter every row passes.
     */
    public static boolean filter(Object[] values, List<QFilter> filters, RowMetaPlus meta, boolean emptyFilter) {
        // A null list passes even when emptyFilter is false.
        if (emptyFilter || filters == null) {
            return true;
        }
        // Filters are ANDed, stopping at the first one that fails.
        for (QFilter f : filters) {
            if (!test(values, f, meta)) {
                return false;
            }
        }
        return true;
    }

    /** The filter with its nests, taken left to right. */
    private static boolean test(Object[] values, QFilter filter, RowMetaPlus meta) {
        // Nests are folded left to right with no AND-over-OR precedence. For A with nests [AND B,
        // OR C], the result is (A && B) || C. Each nested filter's own nests are folded first by
        // the recursive call.
        boolean result = testSingle(values, filter, meta);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            boolean next = test(values, nest.getFilter(), meta);
            result = nest.isAnd() ? result && next : result || next;
        }
        return result;
    }

    private static boolean testSingle(Object[] values, QFilter filter, RowMetaPlus meta) {
        if (filter.isExpression()) {
            return testExpression(values, filter, meta);
        }
        // A field is looked up by the property, then by "f" plus the property, so property
        // "amount" also matches column "famount". If neither exists, the filter throws.
        int idx = meta.getFieldIndex(filter.getProperty());
        if (idx < 0) {
            idx = meta.getFieldIndex("f" + filter.getProperty());
        }
        if (idx < 0) {
            throw new IllegalArgumentException("filter field not found: " + filter.getProperty());
        }
        Object value = values[idx];
        Object target = filter.getValue();
        // The operator is trimmed and lower-cased, so "IN " matches "in".
        String cp = filter.getCP().trim().toLowerCase(Locale.ROOT);
        switch (cp) {
            case "is null":
                return value == null;
            case "is not null":
                return value != null;
            case "=":
                // compare gives 0 for two nulls, so "=" holds for a null value against a null
                // target. "!=" holds for null against any non-null target.
                return compare(value, target) == 0;
            case "!=":
            case "<>":
                return compare(value, target) != 0;
            case ">":
                // compare ranks null lowest. The explicit null check keeps a null value from
                // meeting "<" or "<=".
                return value != null && compare(value, target) > 0;
            case ">=":
                return value != null && compare(value, target) >= 0;
            case "<":
                return value != null && compare(value, target) < 0;
            case "<=":
                return value != null && compare(value, target) <= 0;
            case "in":
                return in(value, target);
            case "not in":
                return !in(value, target);
            case "like":
                return like(value, target);
            case "not like":
                return !like(value, target);
            case "ftlike":
                // ftlike is a plain, case-sensitive substring test.
                return value != null && target != null && value.toString().contains(target.toString());
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + filter.getCP());
        }
    }

    private static boolean in(Object value, Object target) {
        // The target may be a collection, an array or a single value. A null target becomes a
        // one-element list holding null, so "in" then matches only null values.
        Collection<?> targets = target instanceof Collection ? (Collection<?>) target
                : target instanceof Object[] ? java.util.Arrays.asList((Object[]) target) : java.util.Collections.singletonList(target);
        for (Object t : targets) {
            if (compare(value, t) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows SQL LIKE: % matches any run of characters and _ matches exactly one. Every other
     * character is quoted, so regex symbols match literally. For example, "a_c%" matches "abcxyz".
     * DOTALL lets % span line breaks. The match covers the whole text and is case-sensitive.
     */
    private static boolean like(Object value, Object pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value.toString()).matches();
    }

    /**
     * Compares as numbers when both are numbers (or number text against a number), as dates when
     * one is a date, else as text; null is lowest.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        // The numeric path needs at least one real Number and numeric text on both sides. Integer
        // 5 against "5.0" gives 0, because BigDecimal.compareTo ignores scale. "5" against "5.0",
        // both strings, falls through to a text compare and is unequal.
        if ((a instanceof Number || b instanceof Number) && isNumeric(a.toString()) && isNumeric(b.toString())) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        // If either side fails to parse as a date, comparison falls through to the later rules.
        if (a instanceof Date || b instanceof Date) {
            Date da = a instanceof Date ? (Date) a : toNormalDate(a.toString());
            Date db = b instanceof Date ? (Date) b : toNormalDate(b.toString());
            if (da != null && db != null) {
                return Long.compare(da.getTime(), db.getTime());
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(D.x(a), D.x(b));
        }
        // Two values of the same Comparable class use their natural order. Mixed classes compare
        // as text.
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * An expression filter (QFilter.of) is evaluated by the database over the row's values, each
     * bound to a column named as its field.
     */
    private static boolean testExpression(Object[] values, QFilter filter, RowMetaPlus meta) {
        // Each row field is bound as CAST(? AS sqlType) AS name, so the expression can refer to
        // fields by name. Untyped or JAVA_OBJECT fields are cast as VARCHAR, with their value
        // passed through D.s.
        RowMeta rowMeta = meta.getRowMeta();
        StringBuilder select = new StringBuilder("SELECT ");
        List<Object> params = new ArrayList<>(values.length + filter.getExpressionParams().length);
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (i > 0) {
                select.append(", ");
            }
            DataType type = rowMeta.getDataType(i);
            String sqlType = type == null || "JAVA_OBJECT".equals(type.getSqlType()) ? "VARCHAR" : type.getSqlType();
            select.append("CAST(? AS ").append(sqlType).append(") AS ").append(rowMeta.getFieldName(i));
            // A row shorter than its meta binds null for the missing fields.
            Object v = i < values.length ? values[i] : null;
            params.add(type == null || "JAVA_OBJECT".equals(type.getSqlType()) ? D.s(v) : v);
        }
        // With no fields, a dummy column keeps the inner SELECT valid.
        if (rowMeta.getFieldCount() == 0) {
            select.append("1 AS x_none");
        }
        // Expression parameters come after the row's parameters. This matches placeholder order:
        // the inner SELECT's placeholders come before those in the WHERE text.
        for (Object p : filter.getExpressionParams()) {
            params.add(p);
        }
        // The filter's property holds the expression used as the WHERE clause. The row passes when
        // the query returns any row.
        String sql = "SELECT 1 FROM (" + select + ") t_row WHERE " + filter.getProperty();
        // Each expression test is one query on DBRoute.base for each row tested.
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> rs.next());
    }
}

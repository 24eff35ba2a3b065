// Part of the platform stand-in: a DataSet that is a query over the one H2 database; its rows are
// read when first asked for.
package host.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;

public class SqlDataSet implements DataSet {
    private final String sql;
    private final Object[] params;
    private final RowMeta givenMeta;
    private RowMeta rowMeta;
    private Iterator<Object[]> rows;

    public SqlDataSet(String sql, Object[] params) {
        this(sql, params, null);
    }

    /** A query whose columns are known to be the fields of meta (names, aliases and types kept). */
    public SqlDataSet(String sql, Object[] params, RowMeta meta) {
        this.sql = sql;
        this.params = params == null ? new Object[0] : params;
        this.givenMeta = meta;
    }

    /** A data set over rows built in Java: they go into a temporary table first. */
    public static SqlDataSet fromRows(RowMeta meta, List<Object[]> rows) {
        String table = AlgoSql.createTempTable(meta, rows);
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            cols.append(i == 0 ? "" : ", ").append(AlgoSql.quote(meta.getFieldName(i)));
        }
        return new SqlDataSet("SELECT " + (cols.length() == 0 ? "*" : cols.toString()) + " FROM " + table, null, meta);
    }

    /** The data set as a query over H2: itself, or the rest of its rows in a temporary table. */
    public static SqlDataSet of(DataSet ds) {
        if (ds instanceof SqlDataSet) {
            return (SqlDataSet) ds;
        }
        RowMeta meta = ds.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        while (ds.hasNext()) {
            Row row = ds.next();
            Object[] v = new Object[meta.getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(i);
            }
            rows.add(v);
        }
        return fromRows(meta, rows);
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    private void open() {
        if (rows == null) {
            Database.Result r = Database.query(sql, params);
            Field[] fields = new Field[r.labels.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(r.labels.get(i), DataType.fromSqlType(r.types.get(i)));
            }
            rowMeta = givenMeta != null && givenMeta.getFieldCount() == fields.length ? givenMeta : new RowMeta(fields);
            rows = r.rows.iterator();
        }
    }

    @Override
    public RowMeta getRowMeta() {
        open();
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        open();
        return rows.hasNext();
    }

    @Override
    public Row next() {
        open();
        return new ArrayRow(rowMeta, rows.next());
    }

    @Override
    public boolean isEmpty() {
        return !copy().hasNext();
    }

    @Override
    public DataSet copy() {
        return new SqlDataSet(sql, params, givenMeta);
    }

    @Override
    public DataSet distinct() {
        return new SqlDataSet("SELECT DISTINCT * FROM (" + sql + ") t", params, givenMeta);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new SqlJoin(this, of(other), type);
    }

    @Override
    public void close() {
        rows = java.util.Collections.emptyIterator();
    }

    /** One row of values under its row metadata. */
    public static class ArrayRow extends PersistedArrayRow {
        private static final long serialVersionUID = 1L;

        public ArrayRow(RowMeta meta, Object[] values) {
            super(meta, values);
        }
    }

    /**
     * A join of two queries. A select item is "expr [AS alias]"; a field name is looked up in the
     * left data set first, then in the right one, ignoring case.
     */
    private static final class SqlJoin implements JoinDataSet {
        private final SqlDataSet left;
        private final SqlDataSet right;
        private final JoinType type;
        private final List<String[]> keys = new ArrayList<>();
        private String[] fields;

        SqlJoin(SqlDataSet left, SqlDataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta lm = left.getRowMeta();
            RowMeta rm = right.getRowMeta();
            java.util.function.Function<String, String> both = t -> {
                String c = AlgoSql.columns(lm, "a.").apply(t);
                return c != null ? c : AlgoSql.columns(rm, "b.").apply(t);
            };
            StringBuilder sel = new StringBuilder();
            if (fields == null || fields.length == 0) {
                List<String> all = new ArrayList<>();
                for (String f : lm.getFieldNames()) {
                    all.add("a." + AlgoSql.quote(f) + " AS " + AlgoSql.quote(f));
                }
                for (String f : rm.getFieldNames()) {
                    if (AlgoSql.indexOf(lm, f) < 0) {
                        all.add("b." + AlgoSql.quote(f) + " AS " + AlgoSql.quote(f));
                    }
                }
                sel.append(String.join(", ", all));
            } else {
                for (String f : fields) {
                    String[] p = f.trim().split("(?i)\\s+as\\s+");
                    String expr = p[0].trim();
                    String alias = p.length > 1 ? p[p.length - 1].trim() : expr;
                    sel.append(sel.length() == 0 ? "" : ", ").append(AlgoSql.rewrite(expr, both))
                            .append(" AS ").append(AlgoSql.quote(alias));
                }
            }
            StringBuilder on = new StringBuilder();
            for (String[] k : keys) {
                on.append(on.length() == 0 ? "" : " AND ").append(AlgoSql.rewrite(k[0], AlgoSql.columns(lm, "a.")))
                        .append(" = ").append(AlgoSql.rewrite(k[1], AlgoSql.columns(rm, "b.")));
            }
            String cond = on.length() == 0 ? "1=1" : on.toString();
            java.util.function.Function<String, String> from = kind -> " FROM (" + left.getSql() + ") a " + kind + " JOIN ("
                    + right.getSql() + ") b ON " + cond;
            List<Object> params = new ArrayList<>(java.util.Arrays.asList(left.getParams()));
            params.addAll(java.util.Arrays.asList(right.getParams()));
            String sql;
            if (type == JoinType.FULL) {
                String leftKey = keys.isEmpty() ? "1" : AlgoSql.rewrite(keys.get(0)[0], AlgoSql.columns(lm, "a."));
                sql = "SELECT " + sel + from.apply("LEFT") + " UNION ALL SELECT " + sel + from.apply("RIGHT")
                        + " WHERE " + leftKey + " IS NULL";
                params.addAll(new ArrayList<>(params));
            } else {
                sql = "SELECT " + sel + from.apply(type == JoinType.LEFT ? "LEFT" : type == JoinType.RIGHT ? "RIGHT" : "INNER");
            }
            return new SqlDataSet(sql, params.toArray());
        }
    }
}

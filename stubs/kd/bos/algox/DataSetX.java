// Stand-in for the platform's job data set: a step of a job. Its rows are worked out when the
// session commits (once, then kept): map, flatMap, filter functions, joins and group reductions
// call the functions the code gives, in process; expression strings (filter conditions, join
// selects) and the built-in aggregates run in H2 over a temporary table of the rows.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import host.db.AlgoSql;
import host.db.Database;
import host.db.SqlDataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DataSetX {
    final JobSession session;
    private final RowMeta rowMeta;
    private final Supplier<List<Object[]>> source;
    private List<Object[]> rows;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<Object[]>> source) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.source = source;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    List<Object[]> rows() {
        if (rows == null) {
            rows = source.get();
        }
        return rows;
    }

    private DataSetX next(RowMeta meta, Supplier<List<Object[]>> source) {
        return new DataSetX(session, meta, source);
    }

    private static void given(Function f, RowMeta meta) {
        if (f.sourceRowMeta == null) {
            f.sourceRowMeta = meta;
        }
    }

    private static RowMeta resultMeta(Function f, RowMeta meta) {
        return f.getResultRowMeta() == null ? meta : f.getResultRowMeta();
    }

    public DataSetX map(MapFunction f) {
        given(f, rowMeta);
        return next(resultMeta(f, rowMeta), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows()) {
                RowX r = f.map(new RowX(row.clone()));
                if (r != null) {
                    out.add(r.values());
                }
            }
            return out;
        });
    }

    public DataSetX flatMap(FlatMapFunction f) {
        given(f, rowMeta);
        return next(resultMeta(f, rowMeta), () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows()) {
                f.flatMap(new RowX(row.clone()), r -> out.add(r.values()));
            }
            return out;
        });
    }

    public DataSetX filter(FilterFunction f) {
        given(f, rowMeta);
        return next(rowMeta, () -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : rows()) {
                if (f.test(new RowX(row.clone()))) {
                    out.add(row);
                }
            }
            return out;
        });
    }

    public DataSetX filter(String expr) {
        return filter(expr, null);
    }

    /**
     * Keeps the rows for which the condition holds in H2. A name of params in the condition
     * stands for its value, which goes to H2 as a parameter.
     */
    public DataSetX filter(String expr, Map<String, Object> params) {
        return next(rowMeta, () -> {
            String table = AlgoSql.createTempTable(rowMeta, rows());
            StringBuilder cols = new StringBuilder();
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                cols.append(i == 0 ? "" : ", ").append(AlgoSql.quote(rowMeta.getFieldName(i)));
            }
            java.util.function.Function<String, String> fields = AlgoSql.columns(rowMeta, "");
            List<Object> values = new ArrayList<>();
            String cond = AlgoSql.rewrite(expr, token -> {
                String c = fields.apply(token);
                if (c == null && params != null) {
                    for (Map.Entry<String, Object> e : params.entrySet()) {
                        if (e.getKey().equalsIgnoreCase(token)) {
                            values.add(e.getValue());
                            return "?";
                        }
                    }
                }
                return c;
            });
            return Database.query("SELECT " + cols + " FROM " + table + " WHERE " + cond, values.toArray()).rows;
        });
    }

    public JoinDataSetX join(DataSetX other) {
        return new JoinDataSetX(this, other, kd.bos.algo.JoinType.INNER);
    }

    public JoinDataSetX leftJoin(DataSetX other) {
        return new JoinDataSetX(this, other, kd.bos.algo.JoinType.LEFT);
    }

    public JoinDataSetX rightJoin(DataSetX other) {
        return new JoinDataSetX(this, other, kd.bos.algo.JoinType.RIGHT);
    }

    public JoinDataSetX fullJoin(DataSetX other) {
        return new JoinDataSetX(this, other, kd.bos.algo.JoinType.FULL);
    }

    public Grouper groupBy(String[] fields) {
        return new Grouper(this, fields);
    }

    /** Calls the function once with all the rows (when there are any). */
    public DataSetX reduceGroup(GroupReduceFunction f) {
        return new Grouper(this, new String[0]).reduceGroup(f);
    }

    public DataSetX sum(String... fields) {
        return new Grouper(this, new String[0]).aggregate("SUM", fields);
    }

    public DataSetX count(String... fields) {
        return new Grouper(this, new String[0]).aggregate("COUNT", fields);
    }

    public DataSetX max(String... fields) {
        return new Grouper(this, new String[0]).aggregate("MAX", fields);
    }

    public DataSetX min(String... fields) {
        return new Grouper(this, new String[0]).aggregate("MIN", fields);
    }

    /** Keeps the first row of each combination of the given fields (all fields when none). */
    public DataSetX distinct(String... fields) {
        int[] idx = indexes(rowMeta, fields == null || fields.length == 0 ? rowMeta.getFieldNames() : fields);
        return next(rowMeta, () -> new ArrayList<>(groups(rows(), idx).values().stream()
                .map(g -> g.get(0)).collect(java.util.stream.Collectors.toList())));
    }

    public void output(Output out) {
        session.addOutput(this, out);
    }

    /** The rows laid out in the given layout, fields matched by name or alias. */
    List<Object[]> project(RowMeta target) {
        List<Object[]> all = rows();
        if (target == null || rowMeta == null) {
            return all;
        }
        int[] map = project(rowMeta, target);
        boolean same = map.length == rowMeta.getFieldCount();
        boolean any = false;
        for (int i = 0; i < map.length; i++) {
            same &= map[i] == i;
            any |= map[i] >= 0;
        }
        if (same || !any) {
            return all;
        }
        List<Object[]> out = new ArrayList<>(all.size());
        for (Object[] row : all) {
            Object[] v = new Object[map.length];
            for (int i = 0; i < map.length; i++) {
                v[i] = map[i] < 0 || map[i] >= row.length ? null : row[map[i]];
            }
            out.add(v);
        }
        return out;
    }

    /** For each field of target, its index in source (by name, then alias), or -1. */
    static int[] project(RowMeta source, RowMeta target) {
        int[] map = new int[target.getFieldCount()];
        for (int i = 0; i < map.length; i++) {
            int j = source.getFieldIndex(target.getFieldName(i), false);
            map[i] = j >= 0 ? j : source.getFieldIndex(target.getFieldAlias(i), false);
        }
        return map;
    }

    static int[] indexes(RowMeta meta, String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i].trim());
        }
        return idx;
    }

    /** A value as a key: numbers of any class compare by value. */
    static Object key(Object v) {
        if (v instanceof Number) {
            try {
                return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                return v.toString();
            }
        }
        return v;
    }

    static List<Object> key(Object[] row, int[] idx) {
        Object[] k = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            k[i] = key(row[idx[i]]);
        }
        return Arrays.asList(k);
    }

    /** The rows by their key on the given fields, in first-seen order. */
    static Map<List<Object>, List<Object[]>> groups(List<Object[]> rows, int[] idx) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            groups.computeIfAbsent(key(row, idx), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    static Iterable<RowX> rowXs(List<Object[]> rows) {
        return () -> {
            Iterator<Object[]> it = rows.iterator();
            return new Iterator<RowX>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public RowX next() {
                    return new RowX(it.next().clone());
                }
            };
        };
    }

    static Field field(RowMeta meta, String name, DataType orElse) {
        int i = meta == null ? -1 : meta.getFieldIndex(name.trim(), false);
        return i < 0 ? new Field(name.trim(), orElse) : meta.getField(i);
    }

    SqlDataSet toSql() {
        return SqlDataSet.fromRows(rowMeta, rows());
    }
}

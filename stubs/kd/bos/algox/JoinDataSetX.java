// Stand-in for the platform's join of two job data sets: withFunc matches rows on the key fields
// in process and calls the function with each pair; select runs the join in H2. Used as a data set
// itself, it gives the left fields and then the right ones the left does not have.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class JoinDataSetX extends DataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final JoinType joinType;
    private final List<String> leftKeys;
    private final List<String> rightKeys;

    JoinDataSetX(DataSetX left, DataSetX right, JoinType joinType) {
        this(left, right, joinType, new ArrayList<>(), new ArrayList<>(), both(left.getRowMeta(), right.getRowMeta()));
    }

    private JoinDataSetX(DataSetX left, DataSetX right, JoinType joinType, List<String> leftKeys, List<String> rightKeys, RowMeta meta) {
        super(left.session, meta, () -> sqlJoin(left, right, joinType, leftKeys, rightKeys, null, meta.getFieldCount()));
        this.left = left;
        this.right = right;
        this.joinType = joinType;
        this.leftKeys = leftKeys;
        this.rightKeys = rightKeys;
    }

    private static RowMeta both(RowMeta lm, RowMeta rm) {
        List<Field> fields = new ArrayList<>(java.util.Arrays.asList(lm.getFields()));
        for (Field f : rm.getFields()) {
            if (lm.getFieldIndex(f.getName(), false) < 0) {
                fields.add(f);
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    public DataSetX withFunc(JoinFunction f) {
        if (f.sourceRowMeta == null) {
            f.sourceRowMeta = left.getRowMeta();
        }
        RowMeta result = f.getResultRowMeta() == null ? left.getRowMeta() : f.getResultRowMeta();
        return new DataSetX(left.session, result, () -> {
            int[] li = DataSetX.indexes(left.getRowMeta(), leftKeys.toArray(new String[0]));
            int[] ri = DataSetX.indexes(right.getRowMeta(), rightKeys.toArray(new String[0]));
            Map<List<Object>, List<Object[]>> byKey = DataSetX.groups(right.rows(), ri);
            Set<List<Object>> matched = new HashSet<>();
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.rows()) {
                List<Object> k = DataSetX.key(l, li);
                List<Object[]> rs = k.contains(null) ? null : byKey.get(k);
                if (rs != null) {
                    matched.add(k);
                    for (Object[] r : rs) {
                        add(out, f.join(new RowX(l.clone()), new RowX(r.clone())));
                    }
                } else if (joinType == JoinType.LEFT || joinType == JoinType.FULL) {
                    add(out, f.join(new RowX(l.clone()), null));
                }
            }
            if (joinType == JoinType.RIGHT || joinType == JoinType.FULL) {
                for (Map.Entry<List<Object>, List<Object[]>> e : byKey.entrySet()) {
                    if (!matched.contains(e.getKey())) {
                        for (Object[] r : e.getValue()) {
                            add(out, f.join(null, new RowX(r.clone())));
                        }
                    }
                }
            }
            return out;
        });
    }

    private static void add(List<Object[]> out, RowX row) {
        if (row != null) {
            out.add(row.values());
        }
    }

    /** The join in H2, giving the selected fields ("name" or "name AS alias"). */
    public DataSetX select(String[] fields) {
        Field[] out = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] p = fields[i].trim().split("(?i)\\s+as\\s+");
            String alias = p[p.length - 1].trim();
            Field f = DataSetX.field(left.getRowMeta(), p[0], null);
            if (f.getDataType() == null) {
                f = DataSetX.field(right.getRowMeta(), p[0], DataType.AnyType);
            }
            out[i] = new Field(alias, f.getDataType());
        }
        RowMeta result = new RowMeta(out);
        return new DataSetX(left.session, result, () -> sqlJoin(left, right, joinType, leftKeys, rightKeys, fields, out.length));
    }

    private static List<Object[]> sqlJoin(DataSetX left, DataSetX right, JoinType joinType, List<String> leftKeys, List<String> rightKeys,
            String[] fields, int width) {
        JoinDataSet join = left.toSql().join(right.toSql(), joinType);
        for (int i = 0; i < leftKeys.size(); i++) {
            join = join.on(leftKeys.get(i), rightKeys.get(i));
        }
        List<Object[]> rows = new ArrayList<>();
        try (DataSet ds = join.select(fields).finish()) {
            for (Row row : ds) {
                Object[] v = new Object[width];
                for (int i = 0; i < v.length; i++) {
                    v[i] = row.get(i);
                }
                rows.add(v);
            }
        }
        return rows;
    }
}

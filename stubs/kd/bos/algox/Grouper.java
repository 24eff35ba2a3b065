// Stand-in for the platform's grouping of a job data set: built-in aggregates run in H2 (the group
// fields, then each aggregated field under its own name); reduceGroup calls the function per group.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import host.db.AlgoSql;
import host.db.Database;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class Grouper {
    private final DataSetX parent;
    private final String[] fields;

    Grouper(DataSetX parent, String[] fields) {
        this.parent = parent;
        this.fields = fields == null ? new String[0] : fields;
    }

    public DataSetX reduceGroup(GroupReduceFunction f) {
        RowMeta meta = parent.getRowMeta();
        if (f.sourceRowMeta == null) {
            f.sourceRowMeta = meta;
        }
        RowMeta result = f.getResultRowMeta() == null ? meta : f.getResultRowMeta();
        return new DataSetX(parent.session, result, () -> {
            List<Object[]> out = new ArrayList<>();
            int[] idx = DataSetX.indexes(meta, fields);
            for (List<Object[]> group : DataSetX.groups(parent.rows(), idx).values()) {
                f.reduce(DataSetX.rowXs(group), r -> out.add(r.values()));
            }
            return out;
        });
    }

    public DataSetX sum(String... measures) {
        return aggregate("SUM", measures);
    }

    public DataSetX count(String... measures) {
        return aggregate("COUNT", measures);
    }

    public DataSetX max(String... measures) {
        return aggregate("MAX", measures);
    }

    public DataSetX min(String... measures) {
        return aggregate("MIN", measures);
    }

    DataSetX aggregate(String func, String[] measures) {
        RowMeta meta = parent.getRowMeta();
        Field[] out = new Field[fields.length + measures.length];
        StringBuilder sel = new StringBuilder();
        StringBuilder group = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            out[i] = DataSetX.field(meta, fields[i], DataType.StringType);
            String c = AlgoSql.quote(out[i].getName());
            sel.append(i == 0 ? "" : ", ").append(c);
            group.append(i == 0 ? "" : ", ").append(c);
        }
        for (int i = 0; i < measures.length; i++) {
            Field f = DataSetX.field(meta, measures[i], DataType.BigDecimalType);
            out[fields.length + i] = "COUNT".equals(func) ? new Field(f.getName(), f.getAlias(), DataType.LongType, true) : f;
            sel.append(sel.length() == 0 ? "" : ", ").append(func).append('(').append(AlgoSql.quote(f.getName())).append(") AS ")
                    .append(AlgoSql.quote(f.getName()));
        }
        RowMeta result = new RowMeta(out);
        return new DataSetX(parent.session, result, () -> {
            String table = AlgoSql.createTempTable(meta, parent.rows());
            String sql = "SELECT " + sel + " FROM " + table + (group.length() == 0 ? "" : " GROUP BY " + group);
            return Database.query(sql).rows;
        });
    }
}

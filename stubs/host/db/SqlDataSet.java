// Part of the platform stand-in: a DataSet that is a query over the one H2 database; its rows are
// read when first asked for.
package host.db;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class SqlDataSet implements DataSet {
    private final String sql;
    private final Object[] params;
    private RowMeta rowMeta;
    private Iterator<Object[]> rows;

    public SqlDataSet(String sql, Object[] params) {
        this.sql = sql;
        this.params = params == null ? new Object[0] : params;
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
            rowMeta = new RowMeta(fields);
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
        return new SqlDataSet(sql, params);
    }

    @Override
    public DataSet distinct() {
        return new SqlDataSet("SELECT DISTINCT * FROM (" + sql + ") t", params);
    }

    @Override
    public void close() {
        rows = java.util.Collections.emptyIterator();
    }

    /** One row of values under its row metadata. */
    public static class ArrayRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        public ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        public Object[] values() {
            return values;
        }
    }
}

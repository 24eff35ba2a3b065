/*
 * Builds parameterised INSERT, UPDATE and DELETE statements on a data model's table and runs them
 * on the route of the data source passed to each call. Column names come from the field rows, or
 * in updateBatch from the first row's keys, and value arrays are filled in the same order the
 * column list is walked, so placeholders and values line up. Batch calls sum the per-row counts;
 * single statements return their own count.
 */
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;

/**
 * Inserts, updates and deletes on a data model's table. The columns written are given as rows
 * with "field" (column name) and "datatype"; row values are keyed by column name.
 */
public class CUDWrapper {

    private final AbsDataSource dataSource;

    protected CUDWrapper(AbsDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static CUDWrapper factory(AbsDataSource ds) {
        return new CUDWrapper(ds);
    }

    public AbsDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Returns a new list on each call, so callers may remove entries from it without touching the
     * field collection.
     */
    private static List<String> columns(DynamicObjectCollection fields) {
        List<String> columns = new ArrayList<>(fields.size());
        for (DynamicObject field : fields) {
            columns.add(field.getString("field"));
        }
        return columns;
    }

    /**
     * Inserts the rows; returns the number of rows written.
     */
    public int create(AbsDataSource ds, String table, DynamicObjectCollection fields, List<Map<String, Object>> rows) {
        // With no rows no statement is sent and 0 is returned.
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        List<String> columns = columns(fields);
        StringJoiner names = new StringJoiner(",");
        StringJoiner marks = new StringJoiner(",");
        columns.forEach(c -> {
            names.add(c);
            marks.add("?");
        });
        List<Object[]> params = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            // A column missing from the row map is inserted as NULL; e.g. columns [fid, fname] and
            // row {fid: 1} give the values [1, null].
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(columns.get(i));
            }
            params.add(values);
        }
        String sql = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
        return sum(DB.executeBatch(ds.dbRoute(), sql, params));
    }

    /**
     * Runs the given insert statement once per row of values; fields (column types) may be null.
     */
    public int create(String sql, DynamicObjectCollection fields, AbsDataSource ds, String table, List<Object[]> rows) {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        return sum(DB.executeBatch(ds.dbRoute(), sql, rows));
    }

    /**
     * Sets the fields' values of the row on the rows the where clause selects.
     */
    public int update(AbsDataSource ds, String table, DynamicObjectCollection fields, Map<String, Object> row, EpdmWhere where) {
        List<String> columns = columns(fields);
        StringJoiner sets = new StringJoiner(",");
        List<Object> params = new ArrayList<>(columns.size() + where.getVars().length);
        for (String column : columns) {
            // Only columns the row has a key for are set, and a key mapped to null sets NULL.
            // Fields a, b, c, row {a: 1, c: null} and where "x = ?" with vars [5] give "UPDATE t
            // SET a = ?,c = ? WHERE x = ?" with [1, null, 5], the where values going last because
            // their placeholders come last.
            if (row.containsKey(column)) {
                sets.add(column + " = ?");
                params.add(row.get(column));
            }
        }
        // When the row names none of the fields nothing is run.
        if (params.isEmpty()) {
            return 0;
        }
        for (Object var : where.getVars()) {
            params.add(var);
        }
        return DB.update(ds.dbRoute(), "UPDATE " + table + " SET " + sets + where.toWhereSql(), params.toArray());
    }

    /**
     * Updates each row on its primary key column pk with the fields' values.
     */
    public int updateBatchByPk(String pk, AbsDataSource ds, String table, DynamicObjectCollection fields,
            List<Map<String, Object>> rows) {
        List<String> columns = columns(fields);
        // The key is dropped from the SET list, ignoring case, because it is matched in the WHERE
        // clause instead.
        columns.removeIf(c -> c.equalsIgnoreCase(pk));
        return updateByPk(pk, ds, table, columns, rows);
    }

    /**
     * Updates each row on its key column pk with all its other values.
     */
    public int updateBatch(String pk, AbsDataSource ds, String table, List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        // The columns are the first row's keys; later rows are read by those keys, so a key
        // missing from a later row sets that column to NULL.
        List<String> columns = new ArrayList<>(rows.get(0).keySet());
        columns.removeIf(c -> c.equalsIgnoreCase(pk));
        return updateByPk(pk, ds, table, columns, rows);
    }

    private int updateByPk(String pk, AbsDataSource ds, String table, List<String> columns, List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty() || columns.isEmpty()) {
            return 0;
        }
        StringJoiner sets = new StringJoiner(",");
        columns.forEach(c -> sets.add(c + " = ?"));
        List<Object[]> params = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            // One extra slot holds the key for the trailing "WHERE pk = ?"; e.g. columns [fname,
            // famt], pk fid and row {fid: 7, fname: "x", famt: 3} give [x, 3, 7]. The key is read
            // from the row by pk exactly as given.
            Object[] values = new Object[columns.size() + 1];
            for (int i = 0; i < columns.size(); i++) {
                values[i] = row.get(columns.get(i));
            }
            values[columns.size()] = row.get(pk);
            params.add(values);
        }
        String sql = "UPDATE " + table + " SET " + sets + " WHERE " + pk + " = ?";
        return sum(DB.executeBatch(ds.dbRoute(), sql, params));
    }

    public int delete(AbsDataSource ds, String table, EpdmWhere where) {
        // An empty condition gives no WHERE clause, so every row of the table is deleted.
        return DB.update(ds.dbRoute(), "DELETE FROM " + table + where.toWhereSql(), where.getVars());
    }

    /**
     * Negative batch counts add nothing, so {1, -2, 1} gives 2.
     */
    private static int sum(int[] counts) {
        int total = 0;
        for (int c : counts) {
            total += Math.max(c, 0);
        }
        return total;
    }
}

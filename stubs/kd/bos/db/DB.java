// Stand-in for the platform's SQL access: runs the given SQL on the one H2 database (a trailing
// semicolon, which the platform's SQL dialect allows, is dropped; its "top n,m" paging becomes
// LIMIT and OFFSET).
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import host.db.Database;
import host.db.SqlDataSet;
import kd.bos.algo.DataSet;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;

public class DB {
    static String ksql(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        // the dialect's paging "select top <count>,<skip> ..." becomes H2's LIMIT and OFFSET
        java.util.regex.Matcher top = TOP.matcher(s);
        if (top.matches()) {
            s = "select " + top.group(3) + " LIMIT " + top.group(1) + " OFFSET " + top.group(2);
        }
        return s;
    }

    private static final java.util.regex.Pattern TOP = java.util.regex.Pattern.compile("(?is)select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)");

    public static boolean execute(DBRoute route, String sql) {
        Database.execute(ksql(sql));
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.execute(ksql(sql), params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Database.execute(ksql(sql), params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Database.executeBatch(ksql(sql), params);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Database.connection().prepareStatement(ksql(sql))) {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, Database.toJdbc(params[i]));
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("db", e.getMessage() + " SQL: " + sql));
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new SqlDataSet(ksql(sql), null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new SqlDataSet(ksql(sql), params);
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return !Database.query("SELECT 1 FROM information_schema.tables WHERE LOWER(table_name) = LOWER(?)", table).rows.isEmpty();
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }

    public static String genStringId() {
        return ID.genStringId();
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        Database.execute(ksql(sql.getSQL()), sql.getParams());
        return true;
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new java.util.ArrayList<>();
        for (FieldInfo info : getFieldInfo(route, table)) {
            names.add(info.getFieldName());
        }
        return names;
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        Database.Result r = Database.query("SELECT LOWER(column_name), data_type, numeric_precision, numeric_scale,"
                + " character_maximum_length FROM information_schema.columns WHERE LOWER(table_name) = LOWER(?)"
                + " AND table_schema = SCHEMA() ORDER BY ordinal_position", table);
        List<FieldInfo> infos = new java.util.ArrayList<>();
        for (Object[] row : r.rows) {
            Number precision = (Number) (row[2] != null ? row[2] : row[4]);
            infos.add(new FieldInfo((String) row[0], jdbcType((String) row[1]),
                    precision == null ? 0 : precision.intValue(), row[3] == null ? 0 : ((Number) row[3]).intValue()));
        }
        return infos;
    }

    static int jdbcType(String dataType) {
        String t = dataType.toUpperCase(java.util.Locale.ROOT);
        for (java.sql.JDBCType type : java.sql.JDBCType.values()) {
            if (type.getName().equals(t)) {
                return type.getVendorTypeNumber();
            }
        }
        if (t.startsWith("CHARACTER VARYING")) {
            return java.sql.Types.VARCHAR;
        }
        if (t.startsWith("CHARACTER LARGE")) {
            return java.sql.Types.CLOB;
        }
        if (t.startsWith("CHARACTER")) {
            return java.sql.Types.CHAR;
        }
        if (t.startsWith("TIMESTAMP")) {
            return java.sql.Types.TIMESTAMP;
        }
        if (t.startsWith("DOUBLE")) {
            return java.sql.Types.DOUBLE;
        }
        if (t.startsWith("BINARY") || t.startsWith("VARBINARY")) {
            return java.sql.Types.VARBINARY;
        }
        return java.sql.Types.OTHER;
    }

    public static List<String> getPrimaryKeys(DBRoute route, String table) {
        Database.Result r = Database.query("SELECT LOWER(k.column_name) FROM information_schema.table_constraints c"
                + " JOIN information_schema.key_column_usage k ON k.constraint_name = c.constraint_name"
                + " AND k.constraint_schema = c.constraint_schema WHERE c.constraint_type = 'PRIMARY KEY'"
                + " AND LOWER(c.table_name) = LOWER(?) AND c.table_schema = SCHEMA() ORDER BY k.ordinal_position", table);
        List<String> keys = new java.util.ArrayList<>();
        for (Object[] row : r.rows) {
            keys.add((String) row[0]);
        }
        return keys;
    }

    public static String genStringId(String seqName) {
        return ID.genStringId();
    }
}

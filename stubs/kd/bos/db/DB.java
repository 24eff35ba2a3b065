// Stand-in for the platform's SQL access: runs the given SQL on the one H2 database (a trailing
// semicolon, which the platform's SQL dialect allows, is dropped).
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
        return s;
    }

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
}

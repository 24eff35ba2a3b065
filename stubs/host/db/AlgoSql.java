// Part of the platform stand-in: the H2 side of the algo data sets. Rows built in Java go into a
// global temporary table (made on a connection of its own, so no caller's transaction is
// committed by the DDL); field names are quoted exactly as given, and expression strings get
// their field names rewritten to those quoted columns.
package host.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDException;

public final class AlgoSql {
    private static final AtomicLong SEQ = new AtomicLong();
    private static Connection tempConnection;

    private AlgoSql() {
    }

    public static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** The index of the field named (or aliased) name, ignoring case; -1 when there is none. */
    public static int indexOf(RowMeta meta, String name) {
        return meta == null ? -1 : meta.getFieldIndex(name.trim(), false);
    }

    /** A resolver that turns a field name of meta into its quoted column, with prefix before it. */
    public static Function<String, String> columns(RowMeta meta, String prefix) {
        return token -> {
            int i = indexOf(meta, token);
            return i < 0 ? null : prefix + quote(meta.getFieldName(i));
        };
    }

    /**
     * Rewrites the identifiers of an expression (dotted names included) that the resolver knows;
     * string literals and quoted identifiers stay as they are.
     */
    public static String rewrite(String expr, Function<String, String> resolver) {
        StringBuilder sb = new StringBuilder();
        int n = expr.length();
        int i = 0;
        while (i < n) {
            char c = expr.charAt(i);
            if (c == '\'' || c == '"') {
                int j = Orm.quotedEnd(expr, i);
                sb.append(expr, i, j);
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || "_$.".indexOf(expr.charAt(j)) >= 0)) {
                    j++;
                }
                String token = expr.substring(i, j);
                String r = resolver.apply(token);
                sb.append(r == null ? token : r);
                i = j;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /** Puts rows (in meta's field order) into a new temporary table and returns its quoted name. */
    public static synchronized String createTempTable(RowMeta meta, List<Object[]> rows) {
        Database.connection();
        String table = quote("ALGO_TMP_" + SEQ.incrementAndGet());
        int size = meta.getFieldCount();
        StringBuilder ddl = new StringBuilder("CREATE GLOBAL TEMPORARY TABLE ").append(table).append(" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                ddl.append(", ");
                marks.append(", ");
            }
            ddl.append(quote(meta.getFieldName(i))).append(' ').append(sqlType(meta.getDataType(i), rows, i));
            marks.append('?');
        }
        ddl.append(')');
        try {
            if (tempConnection == null || tempConnection.isClosed()) {
                tempConnection = DriverManager.getConnection(Database.url(), "sa", "");
            }
            try (Statement st = tempConnection.createStatement()) {
                st.execute(ddl.toString());
            }
            if (!rows.isEmpty() && size > 0) {
                try (PreparedStatement ps = tempConnection.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
                    for (Object[] row : rows) {
                        for (int i = 0; i < size; i++) {
                            ps.setObject(i + 1, Database.toJdbc(i < row.length ? row[i] : null));
                        }
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
        } catch (SQLException e) {
            throw new KDException(e, new kd.bos.exception.ErrorCode("db", e.getMessage() + " SQL: " + ddl));
        }
        return table;
    }

    /** The column type of a field; a field of no fixed type takes the type of its first value. */
    private static String sqlType(DataType type, List<Object[]> rows, int index) {
        if (type != null && type.getJavaType() != Object.class) {
            return type.getSqlType();
        }
        for (Object[] row : rows) {
            Object v = index < row.length ? Database.toJdbc(row[index]) : null;
            if (v != null) {
                DataType t = DataType.fromJavaType(v.getClass());
                return t == DataType.AnyType ? "VARCHAR" : t.getSqlType();
            }
        }
        return "VARCHAR";
    }
}

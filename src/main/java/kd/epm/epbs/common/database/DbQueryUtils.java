/*
 * Gives data model code a data source and plain-SQL helpers on it. A link configuration becomes a
 * data source by its route or, for a map naming only a database, a LinkDataSource; SQL built here
 * as text is then run on that source's route by count, select or queryBizResultDataSet, with rows
 * turned into maps by getRow. close releases JDBC objects that callers opened themselves.
 */
package kd.epm.epbs.common.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Plain SQL on a data model's table in a data source: data sources of link configurations, SQL
 * building, queries and JDBC clean-up.
 */
public class DbQueryUtils {

    /**
     * Used by close to record failures that are otherwise swallowed.
     */
    private static final Log log = LogFactory.getLog(DbQueryUtils.class);

    /** The route a link configuration names (its attr1), when it names one. */
    private static final String LINK_ROUTE = "attr1";

    /** The database, user and password of a link configuration that names no route. */
    private static final String LINK_DATABASE = "sql_database";

    private static final String LINK_USER = "user";

    private static final String LINK_PASSWORD = "newpwd";

    public static AbsDataSource getDataSource(DynamicObject cfg, String route) {
        // attr1 is read only when the configuration's entity type declares it; when absent or
        // blank the given route is used, and the source comes from the factory's shared cache.
        String linkRoute = cfg == null || !cfg.getDataEntityType().getProperties().containsKey(LINK_ROUTE)
                ? null : cfg.getString(LINK_ROUTE);
        return EpbsDataSourceFactory.getDataSource(StringUtils.isBlank(linkRoute) ? route : linkRoute, true);
    }

    public static AbsDataSource getDataSource(Map<String, Object> cfg, String route) {
        Object linkRoute = cfg == null ? null : cfg.get(LINK_ROUTE);
        Object database = cfg == null ? null : cfg.get(LINK_DATABASE);
        // A LinkDataSource is made only when no route is given, attr1 is blank and sql_database is
        // set; e.g. route null and {sql_database: "sales", user: "u"} give a LinkDataSource for
        // "sales", while the same map with route "epdm" gives the cached source of "epdm".
        if (StringUtils.isBlank(route) && (linkRoute == null || StringUtils.isBlank(linkRoute.toString()))
                && database != null && StringUtils.isNotBlank(database.toString())) {
            return new LinkDataSource(database.toString(), (String) cfg.get(LINK_USER), (String) cfg.get(LINK_PASSWORD));
        }
        return EpbsDataSourceFactory.getDataSource(linkRoute == null || linkRoute.toString().trim().isEmpty()
                ? route : linkRoute.toString(), true);
    }

    public static String lowTable(String table) {
        return table == null ? null : table.toLowerCase(Locale.ROOT);
    }

    /**
     * The table's primary key columns, lower-case, in key order.
     */
    public static List<String> getPrimaryKeys(AbsDataSource ds, String table) {
        String sql = "SELECT k.column_name FROM information_schema.table_constraints c "
                + "JOIN information_schema.key_column_usage k ON k.constraint_name = c.constraint_name "
                + "AND k.table_name = c.table_name AND k.table_schema = c.table_schema "
                + "WHERE c.constraint_type = 'PRIMARY KEY' AND LOWER(c.table_name) = LOWER(?) ORDER BY k.ordinal_position";
        return DB.query(ds.dbRoute(), sql, new Object[]{table}, rs -> {
            List<String> keys = new ArrayList<>(2);
            while (rs.next()) {
                keys.add(rs.getString(1).toLowerCase(Locale.ROOT));
            }
            return keys;
        });
    }

    /**
     * SELECT fields FROM table [where] [groupBy] [orderBy] with one page (pages count from 1; a page
     * size below 1 reads all rows); suffix is added at the end.
     */
    public static String buildSelectSQl(AbsDataSource ds, String table, String fields, String where, String groupBy,
            String orderBy, int pageSize, int page, String suffix) {
        StringBuilder sql = new StringBuilder("SELECT ").append(fields).append(" FROM ").append(table);
        appendPart(sql, where);
        appendPart(sql, groupBy);
        appendPart(sql, orderBy);
        // A page below 1 is read as the first; e.g. page size 50 and page 3 give "LIMIT 50 OFFSET
        // 100". The offset is a long so a large page times size does not wrap.
        if (pageSize > 0) {
            sql.append(" LIMIT ").append(pageSize).append(" OFFSET ").append((long) Math.max(page - 1, 0) * pageSize);
        }
        appendPart(sql, suffix);
        return sql.toString();
    }

    /**
     * The count of the rows (or of the groups) the same select would give.
     */
    public static String buildCountSQl(AbsDataSource ds, String table, String fields, String where, String groupBy,
            String suffix) {
        // The inner select has no ORDER BY or paging, and counting its rows means a grouped select
        // counts its groups rather than the table's rows.
        StringBuilder inner = new StringBuilder("SELECT ").append(fields).append(" FROM ").append(table);
        appendPart(inner, where);
        appendPart(inner, groupBy);
        StringBuilder sql = new StringBuilder("SELECT COUNT(1) FROM (").append(inner).append(") t_count");
        appendPart(sql, suffix);
        return sql.toString();
    }

    /**
     * Parts are appended trimmed and as given, so where, groupBy and orderBy must carry their own
     * keywords; null or blank parts are left out.
     */
    private static void appendPart(StringBuilder sql, String part) {
        if (part != null && !part.trim().isEmpty()) {
            sql.append(' ').append(part.trim());
        }
    }

    public static int count(AbsDataSource ds, String sql, Object[] params) {
        // A query with no row, or a null first column, counts as 0; the first column must be a
        // number.
        Number count = DB.query(ds.dbRoute(), sql, params, rs -> rs.next() ? (Number) rs.getObject(1) : 0);
        return count == null ? 0 : count.intValue();
    }

    public static List<Map<String, Object>> select(AbsDataSource ds, String sql, Object[] params) {
        return DB.query(ds.dbRoute(), sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>(16);
            // All rows are read into memory before the list is returned.
            while (rs.next()) {
                rows.add(getRow(rs));
            }
            return rows;
        });
    }

    /**
     * The query as a data set read row by row.
     */
    public static DataSet queryBizResultDataSet(AbsDataSource ds, String sql, Object[] params) {
        return DB.queryDataSet(DbQueryUtils.class.getName(), ds.dbRoute(), sql, params);
    }

    /**
     * The current row keyed by lower-case column label.
     */
    public static Map<String, Object> getRow(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Object> row = new LinkedHashMap<>(md.getColumnCount());
        for (int i = 1; i <= md.getColumnCount(); i++) {
            // Keys are column labels, so aliases show: "SELECT FNumber AS Num" gives key "num".
            // Labels equal apart from case keep only the later value; the map keeps select order.
            row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
        }
        return row;
    }

    public static void close(ResultSet rs, Statement stmt, Connection conn) {
        // The result set and statement are closed before their connection; nulls are skipped and a
        // failure on one is logged while the rest are still closed.
        for (AutoCloseable c : new AutoCloseable[]{rs, stmt, conn}) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    log.error("close failed: " + e.getMessage(), e);
                }
            }
        }
    }
}

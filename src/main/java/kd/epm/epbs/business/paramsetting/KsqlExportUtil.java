/*
 * Produces a SQL script that replaces a table's matching rows. It reads the rows the condition
 * selects now, turns each column value into a SQL literal, and emits a DELETE with the same
 * condition followed by one multi-row INSERT. genKsqlFileName names the script with the app, the
 * entity and the current time.
 */
package kd.epm.epbs.business.paramsetting;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 导出KSQL脚本：表中满足条件的行先删除再插入
 */
public class KsqlExportUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * e.g. epbs_epbs_multilingual_record_20240131120000.sql
     */
    public static String genKsqlFileName(String appNum, String entityName) {
        return appNum + "_" + entityName + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".sql";
    }

    /**
     * Two lines: "DELETE FROM table WHERE where;" and one INSERT carrying every row the same
     * condition selects now (no INSERT when no row matches). The where text is the caller's.
     */
    public static String getKsql(DBRoute dbRoute, String table, String fields, String where) {
        // With no where text, the WHERE clause is dropped entirely, so the SELECT reads every row
        // and the DELETE clears the whole table.
        String condition = StringUtils.isNotEmpty(where) ? " WHERE " + where : "";
        List<String> rows = DB.query(dbRoute, "SELECT " + fields + " FROM " + table + condition, rs -> {
            List<String> values = new ArrayList<>(16);
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                // Each row becomes a parenthesised comma list such as (1,'abc',NULL), in the
                // SELECT's column order, which is also the fields order used by the INSERT.
                StringJoiner row = new StringJoiner(",", "(", ")");
                // JDBC column indexes start at 1, so the loop runs from 1 to the column count
                // inclusive.
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.add(toLiteral(rs, i));
                }
                values.add(row.toString());
            }
            return values;
        });
        StringJoiner ksql = new StringJoiner(System.lineSeparator());
        ksql.add("DELETE FROM " + table + condition + ";");
        if (!rows.isEmpty()) {
            // All selected rows go into a single INSERT statement, separated by commas.
            ksql.add("INSERT INTO " + table + " (" + fields + ") VALUES " + String.join(",", rows) + ";");
        }
        return ksql.toString();
    }

    private static String toLiteral(ResultSet rs, int column) throws Exception {
        Object value = rs.getObject(column);
        // Null becomes the SQL keyword NULL, with no quotes.
        if (value == null) {
            return "NULL";
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so a value such as 1E+3 is written as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            // Booleans are written as 1 or 0 rather than as true or false.
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return "'" + new SimpleDateFormat(DATE_FORMAT).format((Date) value) + "'";
        }
        if (value instanceof java.time.temporal.TemporalAccessor) {
            // java.time values are read again as a Timestamp, so they get the same date pattern as
            // Date values.
            value = rs.getTimestamp(column);
            return "'" + new SimpleDateFormat(DATE_FORMAT).format((Date) value) + "'";
        }
        // Any other value is written as quoted text with its single quotes doubled; for example,
        // it's becomes 'it''s'.
        return "'" + rs.getString(column).replace("'", "''") + "'";
    }
}

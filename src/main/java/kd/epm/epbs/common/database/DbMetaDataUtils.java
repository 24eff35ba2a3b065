/*
 * Reads a table's columns two ways: by name from information_schema, and with JDBC types and sizes
 * from the metadata of a query that returns no rows.
 */
package kd.epm.epbs.common.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.FieldInfo;

/**
 * Columns of a table, read from the database's catalogue.
 */
public class DbMetaDataUtils {

    /**
     * The table name is lower-cased on both sides, so any case of it matches; ordinal_position
     * keeps the table's column order.
     */
    private static final String COLUMNS_SQL = "SELECT column_name, data_type, numeric_precision, character_maximum_length "
            + "FROM information_schema.columns WHERE LOWER(table_name) = LOWER(?) ORDER BY ordinal_position";

    /**
     * The table's column names, lower-case, in table order.
     */
    public static List<String> columnList(AbsDataSource ds, String table) {
        return DB.query(ds.dbRoute(), COLUMNS_SQL, new Object[]{table}, rs -> {
            List<String> columns = new ArrayList<>(16);
            while (rs.next()) {
                columns.add(rs.getString(1).toLowerCase(Locale.ROOT));
            }
            return columns;
        });
    }

    /**
     * The table's columns with their JDBC types and precisions.
     */
    public static List<FieldInfo> fieldInfoList(AbsDataSource ds, String table) {
        // "WHERE 1 = 0" returns no rows but still carries the full column metadata, which is all
        // that is read.
        return DB.query(ds.dbRoute(), "SELECT * FROM " + table + " WHERE 1 = 0", null, rs -> {
            java.sql.ResultSetMetaData md = rs.getMetaData();
            List<FieldInfo> fields = new ArrayList<>(md.getColumnCount());
            for (int i = 1; i <= md.getColumnCount(); i++) {
                fields.add(new FieldInfo(md.getColumnName(i).toLowerCase(Locale.ROOT), md.getColumnType(i),
                        md.getPrecision(i), md.getScale(i)));
            }
            return fields;
        });
    }
}

/*
 * Reads all rows of one SQL query from an external database described by a link configuration. The
 * constructor checks the configuration, fills $SELECT_FIELDS from the row meta, and builds cfg by
 * copying link settings under the keys the data source expects. createIterator opens a connection
 * through DbQueryUtils, binds params by position, and copies each result row into an Object array
 * with getRow. It then closes every resource and returns an iterator over the in-memory list. A
 * fresh query runs on each createIterator call, and close does nothing because nothing stays open.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DbQueryUtils;

public class JdbcInput implements CustomizedInput {

    private final static Log log = LogFactory.getLog(JdbcInput.class);
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;
    /**
     * Data-source settings built once in the constructor and reused by every createIterator call.
     */
    private final Map<String, Object> cfg;


    public JdbcInput(Map<String, Object> linkCfg, String sql, Object[] params, RowMeta rowMeta) {
        if (null == linkCfg || linkCfg.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("JdbcInput输入类型的数据库配置信息不能为空。", "JdbcInput_1", "epm-epml-business", new Object[0]));
        } else {
            // A null params array becomes empty, so the binding loop in createIterator runs zero
            // times.
            if (null == params) {
                params = new Object[0];
            }
            String selectFields = ScheduleUtils.buildSelectFields(rowMeta);
            // When the row meta yields no field list, the placeholder stays in the SQL as written.
            if (!StringUtils.isEmpty(selectFields)) {
                sql = sql.replace("$SELECT_FIELDS", selectFields);
            }
            // Each link setting is copied under the key the data source reads. putAll then adds
            // every original entry as well, and any entry sharing a target key overwrites the
            // copied value.
            cfg = new HashMap<>(16);
            cfg.put("database_type", linkCfg.get("dbType"));
            cfg.put("attr1", linkCfg.get("route"));
            cfg.put("server_ip", linkCfg.get("host"));
            cfg.put("server_port", linkCfg.get("port"));
            cfg.put("sql_database", linkCfg.get("database"));
            cfg.put("user", linkCfg.get("username"));
            cfg.put("newpwd", linkCfg.get("passwd"));
            cfg.putAll(linkCfg);
            this.sql = sql;
            this.params = params;
            this.rowMeta = rowMeta;
        }


    }


    @Override
    public Iterator<Object[]> createIterator() {
        Connection connection = null;
        ResultSet resultSet = null;
        PreparedStatement preparedStatement = null;
        try {
            // All rows are read before the finally block closes the result set, statement and
            // connection, so the returned iterator needs no open resources.
            AbsDataSource dataSource = DbQueryUtils.getDataSource(cfg, null);
            connection = dataSource.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            // JDBC parameters are 1-based, so params[0] binds to the first placeholder.
            for (int i = 0; i < params.length; i++) {
                preparedStatement.setObject((i + 1), params[i]);
            }
            resultSet = preparedStatement.executeQuery();
            // A null or already closed result set falls through to the empty iterator returned
            // below.
            if (null != resultSet && !resultSet.isClosed()) {
                List<Object[]> rows = new ArrayList<>(16);
                while (resultSet.next()) {
                    rows.add(getRow(resultSet));
                }
                return rows.listIterator();
            }
        } catch (SQLException e) {
            // Only SQLException is converted, to a KDBizException carrying the driver message; the
            // full stack goes to the log.
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        } finally {
            DbQueryUtils.close(resultSet, preparedStatement, connection);
        }
        return new ArrayList<Object[]>().listIterator();
    }

    @Override
    public void close() {
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Builds one row in column order, choosing a typed getter from the column type code reported
     * by the result set metadata; codes not listed fall back to getObject. The row holds whatever
     * Java type that getter returns, such as a BigDecimal, a Timestamp or a byte array.
     */
    private static Object[] getRow(ResultSet rs) throws SQLException {
        int count = rs.getMetaData().getColumnCount();
        Object[] rows = new Object[count];
        // Columns are 1-based in JDBC but 0-based in the returned array, hence columnIndex - 1.
        for (int columnIndex = 1; columnIndex <= count; ++columnIndex) {
            int columnType = rs.getMetaData().getColumnType(columnIndex);
            switch (columnType) {
                case 1:
                case 12:
                case -16:
                case -15:
                case -9:
                case -1: {
                    String stringValue = rs.getString(columnIndex);
                    rows[columnIndex - 1] = stringValue;
                    break;
                }
                case 3:
                case 2: {
                    BigDecimal decimalValue = rs.getBigDecimal(columnIndex);
                    rows[columnIndex - 1] = decimalValue;
                    break;
                }
                // The primitive getters here and below return 0 or false for an SQL NULL, so those
                // columns never hold null in the row, unlike the string, decimal, date, time and
                // binary cases.
                case 4: {
                    int integerValue = rs.getInt(columnIndex);
                    rows[columnIndex - 1] = integerValue;
                    break;
                }
                case -5: {
                    long longValue = rs.getLong(columnIndex);
                    rows[columnIndex - 1] = longValue;
                    break;
                }
                case 5: {
                    short shortValue = rs.getShort(columnIndex);
                    rows[columnIndex - 1] = shortValue;
                    break;
                }
                case -6: {
                    byte byteValue = rs.getByte(columnIndex);
                    rows[columnIndex - 1] = byteValue;
                    break;
                }
                case 93: {
                    Timestamp timestampValue = rs.getTimestamp(columnIndex);
                    rows[columnIndex - 1] = timestampValue;
                    break;
                }
                case 92: {
                    Time timeValue = rs.getTime(columnIndex);
                    rows[columnIndex - 1] = timeValue;
                    break;
                }
                case 91: {
                    Date dateValue = rs.getDate(columnIndex);
                    rows[columnIndex - 1] = dateValue;
                    break;
                }
                case 8: {
                    double doubleValue = rs.getDouble(columnIndex);
                    rows[columnIndex - 1] = doubleValue;
                    break;
                }
                case 6: {
                    float floatValue = rs.getFloat(columnIndex);
                    rows[columnIndex - 1] = floatValue;
                    break;
                }
                case -4:
                case -3:
                case -2: {
                    byte[] binaryValue = rs.getBytes(columnIndex);
                    rows[columnIndex - 1] = binaryValue;
                    break;
                }
                case -7: {
                    boolean bitValue = rs.getBoolean(columnIndex);
                    rows[columnIndex - 1] = bitValue;
                    break;
                }
                default:
                    rows[columnIndex - 1] = rs.getObject(columnIndex);
            }
        }
        return rows;
    }

}

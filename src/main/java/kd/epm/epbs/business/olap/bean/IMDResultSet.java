/*
 * A cursor-style contract for multidimensional query results: it is filled from a
 * CellSetResultSet, moved with next and beforeFirst, read by column name, and closed when done. It
 * also declares map views of the data, merging with other results and member completion. It adds
 * one default row check built on MDDataChecker.
 */
package kd.epm.epbs.business.olap.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.olap.SQLBuilder;

/**
 * 多维查询结果集
 */
public interface IMDResultSet extends AutoCloseable {

    boolean next();

    void beforeFirst();

    void populate(CellSetResultSet rs);

    int getFetchSize();

    String getString(String colName);

    Date getDate(String colName);

    BigDecimal getBigDecimal(String colName);

    int getInt(String colName);

    Object getOriginalValue(String colName);

    Row getRow();

    @Override
    void close();

    MDResultSetMetaData getMetaData();

    boolean isEmpty();

    Map<String, Object> asMap();

    Map<String, Object> asMap(String joinSign, List<String> selectDims);

    void merger(IMDResultSet rs);

    void mergerReduce(IMDResultSet rs);

    void makeup(SQLBuilder sql, List<String> carsdim);

    void addAllMembers(List<String> dims, HashMap<String, String[]> map, String cubeNum);

    /**
     * 行是否有效：没有检查器时有效，否则按检查器的延迟过滤条件判断
     */
    default boolean isValidated(String modelNum, Row row, MDDataChecker dataChecker) {
        // A null checker accepts every row, so callers without lazy filters can pass null instead
        // of building an empty checker.
        return dataChecker == null || dataChecker.isValidated(modelNum, row);
    }
}

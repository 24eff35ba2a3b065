/*
 * Loads a whole olap reader into memory as rows for cursor and map access. populate and populates
 * differ only in how many leading raw values count as measures. read rebuilds the metadata,
 * applies the null and number-only skips, reorders each record to dimensions then measures, and
 * keeps the row only when the lazy checker and row filter accept it. After loading, next and
 * getOriginalValue walk the rows, and asMap keys the first measure by the joined dimension
 * members. The member-meta map outlives reads and is given to every row.
 */
package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.olap.dataSources.OlapDataReader;
import kd.epm.epbs.common.util.DateTimeUtils;

/**
 * 读入内存的多维查询结果。每行先是维度成员，再是度量值，列顺序同 {@link CellSetResultSet#getMetaData()}
 */
public class MDResultSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private MDResultSetMetaData metaData = new MDResultSetMetaData();

    private ArrayList<Row> rows = new ArrayList<>(16);

    private ArrayList<String> measures = new ArrayList<>(4);

    // 相同的成员值共用一个 MemberMeta
    private HashMap<MemberMeta, MemberMeta> memberMetaDic = new HashMap<>(64);

    /**
     * A value of -1 means before the first row; next moves it forward and leaves it at the row
     * count once past the end, where reads throw.
     */
    private int cursor = -1;

    /**
     * 单度量读取：reader 每行第一个值是度量，其后是维度
     */
    public void populate(CellSetResultSet rs) {
        // Only the first measure is recorded in measures, which suits commands with a single
        // measure.
        read(rs, 1);
    }

    /**
     * 多度量读取：reader 每行先是全部度量，其后是维度
     */
    public void populates(CellSetResultSet rs) {
        read(rs, rs.getMeasures().size());
    }

    private void read(CellSetResultSet rs, int measureSize) {
        // Each read starts fresh by resetting the metadata, measures, rows and cursor, so a second
        // populate replaces the earlier rows instead of appending to them.
        metaData = new MDResultSetMetaData();
        rs.getMetaData().forEach(metaData::addColumnMeta);
        // The measures are copied into a new list, so later edits do not touch the query's own
        // list; with measureSize 1 only the first measure is kept.
        measures = new ArrayList<>(rs.getMeasures().subList(0, measureSize));
        rows = new ArrayList<>(16);
        cursor = -1;
        OlapDataReader reader = rs.getOlapDataReader();
        int columnCount = metaData.getColumCount();
        while (reader.next()) {
            // A new array for each record, sized to all columns; the reader fills it with measures
            // first, then dimensions.
            Object[] values = new Object[columnCount];
            reader.getValues(values);
            boolean allNull = true;
            boolean notNumber = false;
            for (int i = 0; i < measureSize; i++) {
                if (values[i] != null) {
                    allNull = false;
                    notNumber |= !(values[i] instanceof Number);
                }
            }
            // 度量都是null 且需要不包含null
            if (allNull && !rs.isIncludeNull()) {
                continue;
            }
            // A non-null measure that is not a Number, such as a text cell, drops the whole record
            // when number-only is on.
            if (notNumber && rs.isOnlyNumber()) {
                continue;
            }
            // Every row gets this result set's metadata, so its lookups by column name use the
            // same index map.
            Row row = new Row(metaData, memberMetaDic);
            // Dimensions come first, from raw index measureSize on, then measures. For example,
            // raw [250, E01, FY24] with one measure yields E01, FY24, 250.
            for (int i = measureSize; i < columnCount; i++) {
                row.addColumnValue(values[i]);
            }
            for (int i = 0; i < measureSize; i++) {
                Object value = values[i];
                // Measure strings marked /OADate are converted by DateTimeUtils; other measure
                // values are kept as read.
                if (value instanceof String && ((String) value).startsWith("/OADate")) {
                    value = DateTimeUtils.formatDateToUTC((String) value);
                }
                row.addMeasureValue(value);
            }
            // The filters run only after the row is built, because they look up members by column
            // name.
            if ((rs.getDataChecker() == null || rs.getDataChecker().isValidated(rs.getModelNum(), row))
                    && (rs.getRowLazyFilter() == null || rs.getRowLazyFilter().isMatched(true, row))) {
                rows.add(row);
            }
        }
    }

    public int getCount() {
        return rows.size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Row[] getRows() {
        return rows.toArray(new Row[0]);
    }

    public MDResultSetMetaData getMetaData() {
        return metaData;
    }

    /**
     * 游标移到下一行，没有行时返回false
     */
    public boolean next() {
        // With 2 rows, the cursor goes -1, then 0, then 1, and the third call returns false.
        if (cursor + 1 < rows.size()) {
            cursor++;
            return true;
        }
        // Pinning the cursor to the row count keeps later next calls false and makes
        // getOriginalValue throw.
        cursor = rows.size();
        return false;
    }

    public Object getOriginalValue(String colName) {
        // Throws both before the first next and after the end.
        if (cursor < 0 || cursor >= rows.size()) {
            throw new RuntimeException("not record to read");
        }
        return rows.get(cursor).getOriginalValue(colName);
    }

    /**
     * 以维度成员用 joinSign 连接为键、第一个度量值为值。例如维度 Entity、Year，分隔符"|"，键为"E01|FY2024"。
     * 同键的行后者覆盖前者
     */
    public Map<String, Object> asMap(String joinSign, List<String> selectDims) {
        Map<String, Object> result = new HashMap<>(rows.size());
        // Without a measure there is no value to map, so the empty map is returned.
        if (measures.isEmpty()) {
            return result;
        }
        String measure = measures.get(0);
        StringBuilder key = new StringBuilder();
        for (Row row : rows) {
            // One builder is reused for all rows and cleared before each key is built.
            key.setLength(0);
            for (int i = 0; i < selectDims.size(); i++) {
                if (i > 0) {
                    key.append(joinSign);
                }
                key.append(row.getString(selectDims.get(i)));
            }
            // The value is the raw measure value, which can be null when all-null records were
            // included.
            result.put(key.toString(), row.getOriginalValue(measure));
        }
        return result;
    }

    /**
     * 维度成员值的包装，按值比较，可作为 map 的键
     */
    public static class MemberMeta implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Object value;

        public MemberMeta(Object value) {
            this.value = value;
        }

        public Object get() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            // Equality rests on the wrapped value, null included, and matches hashCode, so equal
            // members collapse to one map key.
            return Objects.equals(value, ((MemberMeta) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}

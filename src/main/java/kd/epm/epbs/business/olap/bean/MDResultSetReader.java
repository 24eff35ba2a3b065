/*
 * Turns a CellSetResultSet's OLAP data reader into a forward-only cursor of rows. populate must
 * run first: it builds the column metadata from the result set's column names and creates the one
 * SimpleRow that next reuses. next, nextAndReturn and nextAndReturnArray all advance the same
 * reader and skip records whose cell value is null (unless nulls are included) or non-numeric in a
 * numbers-only query. The first two also test each row with isValidated and the optional lazy row
 * filter. The typed getters read the current shared row, and several interface operations always
 * throw.
 */
package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.util.CartesianUtil;
import kd.epm.epbs.common.util.DateTimeUtils;

/**
 * <p>
 * 读取cellSet的结果
 * </P>
 */
public class MDResultSetReader implements Serializable,IMDResultSet {
    // 查询结果
    protected CellSetResultSet cs;
    // 是否有下一条
    protected boolean hasNextRow = false;
    // 行对象值
    protected SimpleRow row;
    // 列信息
    protected MDResultSetMetaData metaData;

    /**
     * Interning map handed to each Row built in makeup, so equal member values share one
     * MemberMeta instance across those rows.
     */
    private Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberMetaDic = new HashMap<>();

    @Override
    public boolean next() {
        // Reset first, so that a reader that runs out leaves the cursor unpositioned and getRow
        // throws.
        hasNextRow = false;
        int rowColumnSize = metaData.getColumCount();
        while (cs.getOlapDataReader().next()) {
            // The single shared row is cleared for every record, because addColumnValue appends
            // and values from a skipped record would otherwise pile up.
            row.reSetValues();
            // values[0] is the cell value and the remaining slots are dimension members; the row
            // stores them as members first and cell last, so a record [100, "A", "B"] becomes the
            // row ["A", "B", 100].
            Object[] values = new Object[rowColumnSize];
            cs.getOlapDataReader().getValues(values);
            // 维度是null值 且需要不包含null
            if (values[0] == null && !cs.isIncludeNull()) {
                continue;
            }
            Object v = values[0];
            // Only non-null cells are tested here, so a null cell that passed the include-null
            // check is still accepted in a numbers-only query.
            if(v != null && cs.isOnlyNumber() && !isNumber(v)){//数值查询
                continue;
            }
            int size = values.length;
            for (int i = 1; i < size; i++) {
                row.addColumnValue(values[i]);
            }

            // 度量排在最后一列
            Object value = values[0];
            if (value instanceof String) {
                // Cell strings that start with "/OADate" are converted through
                // DateTimeUtils.formatDateToUTC before they are stored as the measure.
                if (((String) value).startsWith("/OADate")) {
                    value = DateTimeUtils.formatDateToUTC(String.valueOf(value));
                }
            }
            row.addMeasureValue(value);
            // 如果该行为有效行 则设为处理完成
            if (isValidated(cs.getModelNum(), row, cs.getDataChecker())
                    // 是否永假
                    && (cs.getRowLazyFilter()==null || cs.getRowLazyFilter().isMatched(true, row))) {
                // Both the model data check and the lazy filter (when one is set) accepted the
                // row; any other outcome moves on to the next record.
                hasNextRow = true;
                break;
            }
        }
        return hasNextRow;
    }

    private boolean isNumber(Object v) {
        // Only Number instances count, so a numeric string such as "12" is skipped in a
        // numbers-only query.
        return v instanceof Number;
    }

    @Override
    public void beforeFirst() {
        // The cursor cannot rewind, so this always throws.
        this.notSupportException();
    }

    @Override
    public void populate(CellSetResultSet rs) {
        this.cs = rs;
        List<String> list = rs.getMetaData();
        metaData = new MDResultSetMetaData();
        list.forEach(c -> metaData.addColumnMeta(c));
        // One row object serves every call to next; its contents are replaced each time.
        row = new SimpleRow(metaData);
    }

    @Override
    public int getFetchSize() {
        return this.notSupportException();
    }

    // region get method
    private <T> T notSupportException() {
        // The generic return type lets it stand in a return statement of any type (int, boolean,
        // Map); it never returns normally.
        throw new RuntimeException("not support operator");
    }

    private void checkRecordRead() {

        // Fails after close, which nulls the row, and whenever the row's value list is empty.
        if (row == null || row.getValues().isEmpty()) {
            throw new RuntimeException("not record to read");
        }
    }

    @Override
    public String getString(String colName) {
        this.checkRecordRead();
        // Reads from the shared row, so the result reflects the most recent call to next.
        return this.row.getString(colName);
    }

    @Override
    public Date getDate(String colName) {
        this.checkRecordRead();
        return this.row.getDate(colName);
    }

    @Override
    public BigDecimal getBigDecimal(String colName) {
        this.checkRecordRead();
        return row.getBigDecimal(colName);
    }

    @Override
    public int getInt(String colName) {
        this.checkRecordRead();
        return row.getInt(colName);
    }

    @Override
    public Object getOriginalValue(String colName) {
        this.checkRecordRead();
        return row.getOriginalValue(colName);
    }

    @Override
    public Row getRow(){
        // Returns a copy so the caller keeps these values after the next call to next overwrites
        // the shared row.
        if (!hasNextRow) {
            throw new RuntimeException("cursor is last,not more record");
        }
        return row.cloneSelf();
    }

    // 获取临时行数据
    public Row getTransientRow() {
        // Returned without copying; its contents change on the next call to next.
        return row;
    }

    // endregion

    // region other method

    @Override
    public void close() {
        // Requires populate to have set cs. The row is nulled first so getters called after close
        // fail in checkRecordRead.
        this.row = null;
        if (cs.getOlapDataReader() != null) {
            cs.getOlapDataReader().close();
        }
        if (cs.getConnection() != null) {
            cs.getConnection().Close();
        }
    }

    // endregion

    @Override
    public MDResultSetMetaData getMetaData() {
        return this.metaData;
    }

    @Override
    public boolean isEmpty() {
        return this.notSupportException();
    }

    @Override
    public Map<String, Object> asMap() {
        return this.notSupportException();
    }

    @Override
    public void merger(IMDResultSet rs) {
        this.notSupportException();
    }

    @Override
    public Map<String, Object> asMap(String joinSign, List<String> selectDims) {
        return this.notSupportException();
    }

    @Override
    public void mergerReduce(IMDResultSet rs) {
        this.notSupportException();
    }

	@Override
	public void makeup(SQLBuilder sql, List<String> carsdim) {
		List<String> list = new ArrayList<>();
		// The selected fields are the dimensions, and the measures follow them in the column
		// metadata.
		List<String> dims = Arrays.asList(sql.getSelectField());
		list.addAll(dims);
		list.addAll(Arrays.asList(sql.getMeasures()));
		this.metaData = new MDResultSetMetaData();
		// 添加列 与 度量列
		list.forEach(c -> metaData.addColumnMeta(c));
		List<Row> makerows = new ArrayList<>(10);
		HashMap<String, String[]> map = new HashMap<>();
		// For a filter on "Entity" with members {"E1", "E2"}, the map keeps both when "Entity" is
		// in carsdim and only {"E1"} otherwise.
		sql.getFilters().forEach(f -> {
			if (carsdim.contains(f.p1))
				map.put(f.p1, f.p2);
			else
				map.put(f.p1, new String[] { f.p2[0] });
		});
		// Hook for filling dimensions that have no filter; it does nothing in this class, so such
		// a dimension contributes null to mems.
		addAllMembers(dims, map,sql.getCubecatalog());
		List<String[]> mems = new ArrayList<>(dims.size());
		for (String dim : dims) {
			mems.add(map.get(dim));
		}
		// Member arrays are passed in dims order, so each returned list lines up with the
		// dimension columns.
		List<List<String>> result = CartesianUtil.cartesianProduct(mems.toArray(new String[mems.size()][]));
		result.forEach(r -> {
			Row row = new Row(metaData, memberMetaDic);
			r.forEach(row::addColumnValue);
			// An empty string stands in the measure column of every generated row.
			row.addMeasureValue("");
			makerows.add(row);
		});
	}

	@Override
	public void addAllMembers(List<String> dims, HashMap<String, String[]> map,String cubeNum) {};

    /**
     * Same filtering and checks as next, but builds a fresh row for every record, so the returned
     * row stays valid; returns null once the reader is exhausted.
     */
    public Row nextAndReturn(){
        hasNextRow = false;
        int rowColumnSize = metaData.getColumCount();
        while (cs.getOlapDataReader().next()) {
            Object[] values = new Object[rowColumnSize];
            cs.getOlapDataReader().getValues(values);
            // 维度是null值 且需要不包含null
            if (values[0] == null && !cs.isIncludeNull()) {
                continue;
            }
            Object v = values[0];
            if(v != null && cs.isOnlyNumber() && !isNumber(v)){//数值查询
                continue;
            }
            Row row = new SimpleRow(metaData);

            int size = values.length;
            for (int i = 1; i < size; i++) {
                row.addColumnValue(values[i]);
            }

            // 度量排在最后一列
            Object value = values[0];
            if (value instanceof String) {
                if (((String) value).startsWith("/OADate")) {
                    value = DateTimeUtils.formatDateToUTC(String.valueOf(value));
                }
            }
            row.addMeasureValue(value);
            // 如果该行为有效行 则设为处理完成
            if (isValidated(cs.getModelNum(), row, cs.getDataChecker())
                    // 是否永假
                    && (cs.getRowLazyFilter()==null || cs.getRowLazyFilter().isMatched(true, row))) {
                hasNextRow = true;
                return row;
            }
        }
        return null;
    }
    /**
     * Applies only the null and numbers-only filters: no validation, no lazy filter, no "/OADate"
     * conversion and no reordering, so the cell value stays at index 0.
     */
    public Object[] nextAndReturnArray(){
        hasNextRow = false;
        int rowColumnSize = metaData.getColumCount();
        while (cs.getOlapDataReader().next()) {
            Object[] values = new Object[rowColumnSize];
            cs.getOlapDataReader().getValues(values);
            // 维度是null值 且需要不包含null
            if (values[0] == null && !cs.isIncludeNull()) {
                continue;
            }
            Object v = values[0];
            if(v != null && cs.isOnlyNumber() && !isNumber(v)){//数值查询
                continue;
            }
            hasNextRow = true;
            return values;
        }
        return null;
    }
    public CellSetResultSet getCs() {
        return cs;
    }
}

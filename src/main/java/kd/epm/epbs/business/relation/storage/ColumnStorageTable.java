/*
 * Holds a table column by column: group (dimension) columns identify a row by their combination of
 * values, and measure columns hold values at row indexes. addMeasureByRow and addMultiMeasureByRow
 * call groupByValues to find or append the row for a value combination, then write measures at
 * that index. Rows are found through a map from dictionary-code keys, with bitmap intersection
 * over the group columns as a fallback. outputOrder decides which columns getData, search and
 * filterData return, and in what order; once a filter is registered, getData returns filtered
 * rows. Bitmap positions from column searches and filters are read as row index plus one.
 */
package kd.epm.epbs.business.relation.storage;

import com.carrotsearch.hppc.IntArrayList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import kd.epm.epbs.business.relation.storage.filter.IColumnFilter;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.util.Pair;

import org.roaringbitmap.RoaringBitmap;

public class ColumnStorageTable implements IStorageTable, ITableSearch, Serializable {
    private static final long serialVersionUID = 1L;
    private int rowCount = 0;
    protected final Map<String, IColumnStorage<?>> groupColumns = new LinkedHashMap<>(); // 维度字段
    protected final Map<String, IColumnStorage<?>> measureColumns = new LinkedHashMap<>(); // 指标字段
    /**
     * Output columns in output order; each name appears once because addOutputColumn checks
     * outputColumns first.
     */
    protected final List<IColumnStorage<?>> outputOrder = new ArrayList<>(16);
    protected final Set<String> outputColumns = new HashSet<>(16);
    /**
     * Cached measure names, filled on the first getMeasureNames call.
     */
    private String[] measureNames = null;

    /**
     * Set through addAndFilter and addOrFilter; when either list is non-null, getData returns
     * filterData results instead of all rows.
     */
    private List<IColumnFilter> andFilters;
    private List<IColumnFilter> orFilters;
    private String tableName = "undefined"; // 表名
    /**
     * Key is the list of a row's group-value dictionary codes in groupColumns order; e.g. codes
     * [0, 2] mapped to row 5 means that combination lives in row 5.
     */
    private Map<IntArrayList, Integer> groupLRU = new HashMap<>(256); // 维度字典码组合 -> 行号
    /**
     * While false, a key missing from groupLRU appends a new row and the bitmap lookup in
     * groupByValues is not reached.
     */
    private boolean isOverFlowOnLRU = false;
    /**
     * Each group column paired with its position in groupColumns, so the matching entry of the
     * values array can still be found after the list is re-sorted.
     */
    private List<Pair<IColumnStorage<?>, Integer>> analyseSortGroupColumns = null;
    /**
     * Counts groupByValues calls that reach key building; the values 2000 and 10000 trigger a
     * re-sort of analyseSortGroupColumns.
     */
    private int addGroupByValueCounter = 0;

    public ColumnStorageTable() {
    }

    public ColumnStorageTable(String tableName) {
        this();
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Looks in group columns first, then measure columns; a name in neither map throws
     * NullPointerException.
     */
    public BizModelErDataTypeEnum getColumnDataTypeEnumByName(String ColumnName) {
        IColumnStorage<?> columnStorage = groupColumns.get(ColumnName);
        return columnStorage == null ? measureColumns.get(ColumnName).getRealyDataTypeEnum()
            : columnStorage.getRealyDataTypeEnum();
    }

    /**
     * 添加一行
     *
     * @param colVales    维度的值（同顺序整体维度字段）
     * @param measureName 指标名称
     * @param measure     指标值
     */
    @Override
    public void addMeasureByRow(Object[] colVales, String measureName, Object measure) {
        // Passing null for measures skips the measure-count check, so only the number of group
        // values is validated.
        checkArgument(colVales, null);
        int findIndex = groupByValues(colVales);
        addMeasureRow(measureName, findIndex, measure);
    }

    /**
     * 添加多个指标在一行
     *
     * @param colVales 维度的值（同顺序整体维度字段）
     * @param measures 指标的值（同顺序整体指标字段）
     */
    @Override
    public void addMultiMeasureByRow(Object[] colVales, Object... measures) {
        checkArgument(colVales, measures);
        // Measures are matched to columns by position in getMeasureNames, so callers must pass
        // them in measure-column registration order; only the count is checked.
        String[] measureName = getMeasureNames();
        int findIndex = groupByValues(colVales);
        for (int i = 0; i < measureName.length; i++) {
            // Null measures are skipped, so nothing is written to that column for this row.
            if (measures[i] != null) {
                addMeasureRow(measureName[i], findIndex, measures[i]);
            }
        }
    }

    /**
     * 复制一份字段。
     */
    public List<IColumnStorage<?>> getGroupColumns() {
        // A new list, so callers cannot alter the column map; the column objects themselves are
        // shared.
        return new ArrayList<>(groupColumns.values());
    }

    public List<IColumnStorage<?>> getMeasureColumns() {
        return new ArrayList<>(measureColumns.values());
    }

    /**
     * 含有此字段
     */
    public boolean containsColumn(String columnName) {
        return groupColumns.containsKey(columnName) || measureColumns.containsKey(columnName);
    }

    @Override
    public void addGroupColumn(IColumnStorage<?> column) {
        // Re-adding a name replaces the map entry, but outputOrder keeps the earlier instance
        // because the name is already in outputColumns.
        groupColumns.put(column.getName(), column);
        addOutputColumn(column.getName());
    }

    public void addGroupColumn(IColumnStorage<?> column, boolean isOutput) {
        groupColumns.put(column.getName(), column);
        if (isOutput) {
            addOutputColumn(column.getName());
        }
    }

    public void addOutputColumn(String columnName) {
        // The column must be registered before this call, since getColumnByName searches group
        // then measure columns and returns null when neither has it.
        if (outputColumns.add(columnName)) {
            outputOrder.add(getColumnByName(columnName));
        }
    }

    /**
     * 指标字段
     */
    @Override
    public void addMeasureColumn(IColumnStorage<?> column) {
        addMeasureColumn(column, true);
    }

    /**
     * 指标字段
     */
    public void addMeasureColumn(IColumnStorage<?> column, boolean isOutput) {
        measureColumns.put(column.getName(), column);
        if (isOutput) {
            addOutputColumn(column.getName());
        }
    }

    /**
     * 按输出顺序获取所有输出字段名称
     */
    public String[] getOutputColumnNames() {
        String[] columNames = new String[outputOrder.size()];
        for (int i = 0; i < outputOrder.size(); i++) {
            columNames[i] = outputOrder.get(i).getName();
        }
        return columNames;
    }

    @Override
    public int getRowCount() {
        return this.rowCount;
    }

    /**
     * 根据当前表数据结构获取行列
     */
    public List<List<Object>> getData() {
        // Once any filter is set, rows come from filterData.
        if (andFilters == null && orFilters == null) {
            List<List<Object>> rows = new ArrayList<>(rowCount);
            // Rows are dropped only when at least one measure column is in the output and every
            // output measure cell of that row is null.
            boolean asMeasureColInOutput = outputOrder.stream().anyMatch(col1 -> MDDimTypeEnum.MEASURE == col1.getDimTypeEnum());
            for (int i = 0; i < rowCount; i++) {
                List<Object> row = new ArrayList<>();
                boolean isAllNullOnMeasureRow = asMeasureColInOutput;
                for (IColumnStorage<?> col : outputOrder) {
                    if (MDDimTypeEnum.MEASURE != col.getDimTypeEnum()) {
                        Object val = col.getValue(i);
                        // The string "NULL" stored in a group column comes back as null here,
                        // whereas filterData turns it into an empty string.
                        row.add("NULL".equals(val) ? null : val);
                    } else {
                        isAllNullOnMeasureRow &= col.getValue(i) == null;
                        row.add(col.getValue(i));
                    }
                }
                if (!isAllNullOnMeasureRow) {
                    rows.add(row);
                }
            }
            return rows;
        } else {
            // Filtered rows skip no all-null measure rows, since filterData does no such check.
            return filterData(andFilters, orFilters);
        }
    }

    /**
     * 按字段groupby，相同的行合并指标
     */
    public List<List<Object>> getGroupByData(List<String> groupByColumns) {
        List<List<Object>> platData = getData();
        if (platData.size() == 0) {
            return platData;
        }
        // A fresh table where group-by columns become group columns and every other output column
        // becomes a measure, so re-adding the rows folds together rows sharing the group-by
        // values.
        ColumnStorageTable groupByTable = new ColumnStorageTable();
        for (IColumnStorage<?> columnStorage : outputOrder) {

            if (groupByColumns.contains(columnStorage.getName())) {
                if (columnStorage.getDimTypeEnum() != MDDimTypeEnum.MEASURE) {
                    groupByTable.addGroupColumn(columnStorage.cloneSelf());
                } else {
                    // A measure used as a group-by key is rebuilt as a DictionaryColumnStorage so
                    // it can supply dictionary codes and searches.
                    groupByTable.addGroupColumn(new DictionaryColumnStorage(columnStorage.getName(), columnStorage.getDataType(),
                            columnStorage.getDimTypeEnum(), columnStorage.getRealyDataTypeEnum()));
                }
            } else {
                groupByTable.addMeasureColumn(columnStorage.cloneSelf());
            }
        }
        // The first groupByColumns.size() cells of each row form the key and the rest are
        // measures, so the group-by columns have to lead the output order; e.g. output [region,
        // year, amount] with groupBy [region, year] uses cells 0-1 as key and cell 2 as measure.
        String[] groupByValues = new String[groupByColumns.size()];
        for (List<Object> platRow : platData) {
            for (int i = 0, ii = 0; i < groupByColumns.size(); i++, ii++) {
                // Null key values become empty strings so they still fall into one group.
                groupByValues[ii] = platRow.get(i) == null ? "" : platRow.get(i).toString();
            }
            // How repeated measures for one row combine is left to each measure column's
            // addValue(index, value).
            groupByTable.addMultiMeasureByRow(groupByValues, platRow.subList(groupByValues.length, platRow.size()).toArray());
        }
        return groupByTable.getData();
    }

    /**
     * 向此指标列添加值。指标列也是列的一种。
     */
    private void addMeasureRow(String columnName, int index, Object value) {
        // Unknown measure names are ignored because addValueToMeasureColumn returns on a null
        // column.
        addValueToMeasureColumn(measureColumns.get(columnName), index, value);
    }

    /**
     * 添加指标值
     */
    private <T> void addValueToMeasureColumn(IColumnStorage<T> column, int index, Object value) {
        if (column == null) {
            return; // 不存在不添加
        }
        // The cast to T is unchecked, so no type check happens at this point.
        column.addValue(index, (T) value);
    }

    /**
     * 返回这组维度值所在的行号，不存在则新增一行
     */
    private int groupByValues(Object... values) {
        int i = 0;

        // No key is needed here: every measure lands in row 0 and rowCount is pinned to 1.
        if (groupColumns.isEmpty()) { // 没有维度字段时，全部指标合并到一行
            rowCount = 1;
            return i;
        }

        // Built lazily on the first call, in groupColumns iteration order.
        if (analyseSortGroupColumns == null) {
            analyseSortGroupColumns = new ArrayList<>(groupColumns.size());
            int sortIndex = 0;
            for (IColumnStorage<?> col : groupColumns.values()) {
                analyseSortGroupColumns.add(Pair.onePair(col, sortIndex++));
            }
        }

        // Sorting happens on these two exact counts only, putting the columns with the most
        // distinct values first so the bitmap lookup can reach an empty intersection sooner.
        if (addGroupByValueCounter == 2000 || addGroupByValueCounter == 10000) { // 按去重值数量降序排列维度，优化查找
            analyseSortGroupColumns.sort((o1, o2) -> o2.p1.getDistinctData().size() - o1.p1.getDistinctData().size());
        }

        IntArrayList key = new IntArrayList(values.length);
        int index = 0;
        boolean isNewLine = false;
        for (IColumnStorage<?> column : groupColumns.values()) {
            int dictCode = getDictCode(column, values[index++]);
            key.add(dictCode);
            // A code equal to the column's distinct count marks a value not yet in its dictionary,
            // so no existing row can match; e.g. a column holding {a, b} gives 2 for c.
            isNewLine |= dictCode == column.getDistinctCount();
        }
        addGroupByValueCounter++;

        // The key list is compared by its contents, so equal code sequences find the same row.
        Integer rowIndex = groupLRU.get(key);
        if (rowIndex != null) { // 靠键值直接可以找回
            return rowIndex;
        }
        // 有新的维度值，或未过载时，直接新增一行；否则走位图查找
        if (isNewLine || (rowIndex == null && !isOverFlowOnLRU)) {
            // Group values are appended before rowCount is incremented, so the new row index
            // equals the old rowCount.
            addValuesToGroupColumn(values);
            groupLRU.put(key, rowCount);
            return rowCount++;
        }
        // Fallback: intersect, column by column, the rows holding each value; a surviving position
        // is the existing row, otherwise a new row is appended, and either result is cached in
        // groupLRU for this key.
        return groupLRU.computeIfAbsent(key, k -> {
            RoaringBitmap mergeSet = new RoaringBitmap();
            RoaringBitmap tempSet = null;
            int findIndex = 0;
            for (Pair<IColumnStorage<?>, Integer> col : analyseSortGroupColumns) {
                tempSet = quickSearchOf(col.p1, values[col.p2]);
                // An empty search for any column means no existing row has this combination, so
                // the next row index is taken.
                if (tempSet != null && tempSet.isEmpty()) {// 有1列不满足条件，就是新的行
                    findIndex = rowCount;
                    rowCount++;
                    mergeSet.clear();
                    break; // 一个条件不满足清空所有并返回空
                }
                // null comes from quickSearchOf when the column cannot narrow the search.
                if (tempSet == null) {
                    continue; // 此列无需过滤，直接下1次循环
                }
                // The first non-null search seeds the set and later ones intersect it.
                if (mergeSet.isEmpty()) {
                    mergeSet.or(tempSet);
                } else {
                    mergeSet.and(tempSet);
                }
                // Example: column A matches positions {1, 3} and column B {2}; the intersection is
                // empty, so a new row is taken.
                if (mergeSet.isEmpty()) {// 合并前一个维度下已经是空了，后面不用在继续。直接返回。
                    findIndex = rowCount;
                    rowCount++;
                    break;
                }
            }
            // Both break paths leave mergeSet empty with rowCount already advanced, so only the
            // group values remain to be written.
            if (mergeSet.isEmpty()) {// 没有找到对应的坐标找不到行
                addValuesToGroupColumn(values);
            } else {
                // Position 1 is row 0, so the lowest matching position minus one is the row index.
                findIndex = mergeSet.first() - 1; // 坐标从0开始。
            }
            return findIndex;
        });
    }

    /**
     * colVales 维度的值（同顺序整体维度字段）
     */
    private void addValuesToGroupColumn(Object... values) {
        // values must follow groupColumns order, the same order used to build the key.
        int r = 0;
        for (IColumnStorage<?> col : groupColumns.values()) {
            addValueToGroupColumn(col, values[r++]);
        }
    }

    private <T> int getDictCode(IColumnStorage<T> column, Object value) {
        return column.getDictCode((T) value);
    }

    /**
     * 添加一个维度字段的值
     */
    private <T> void addValueToGroupColumn(IColumnStorage<T> column, Object value) {
        column.addValue((T) value);
    }

    /**
     * 多维度时，此列只有一个值且包含该值则无需过滤，返回null
     */
    private <T> RoaringBitmap quickSearchOf(IColumnStorage<T> column, Object value) {
        // With a single group column nothing else narrows the search, so its bitmap is always
        // fetched.
        if (groupColumns.size() > 1 && column.getDistinctCount() == 1 && column.contains((T) value)) {
            return null;
        }
        return column.searchOf((T) value);
    }

    private <T> RoaringBitmap searchOf(IColumnStorage<T> column, Object value) {
        return column.searchOf((T) value);
    }


    public String[] getMeasureNames() {
        // Cached on the first call; measure columns added afterwards are not in the array.
        if (measureNames == null) {
            measureNames = measureColumns.keySet().toArray(new String[0]);
        }
        return measureNames;
    }

    private void checkArgument(Object[] colVales, Object... measures) {
        // A null array skips its check.
        if (colVales != null && colVales.length != groupColumns.size()) {
            throw new IllegalArgumentException(
                "size of colVales [" + colVales.length + "] is not equals need " + groupColumns.size());
        }
        if (measures != null && measures.length != measureColumns.size()) {
            throw new IllegalArgumentException(
                "size of measures [" + measures.length + "] is not equals need " + measureColumns.size());
        }
    }

    @Override
    public List<List<Object>> search(ColValPairList pairList) {
        RoaringBitmap mergeSet = new RoaringBitmap();
        boolean isFirst = true;
        // Each pair's column is looked up among group columns only.
        for (ColValPair<?> pair : pairList) {

            if (isFirst) {
                // ORing into the empty set copies the first search result.
                mergeSet.or(searchOf(this.groupColumns.get(pair.columnName), pair.value));
                isFirst = false;
            } else {
                mergeSet.and(searchOf(this.groupColumns.get(pair.columnName), pair.value));

                // Once empty, further intersections cannot bring rows back.
                if (mergeSet.isEmpty()) {
                    break;
                }
            }
        }
        // 根据行索引获取每个字段的值
        List<List<Object>> result = new ArrayList<>();
        // An empty pairList leaves mergeSet empty, so no rows are returned.
        for (Iterator<Integer> iterator = mergeSet.iterator(); iterator.hasNext();) {
            int i = iterator.next();
            List<Object> row = new ArrayList<>(outputOrder.size());
            for (IColumnStorage<?> col : outputOrder) {
                // Values are returned as stored, without the "NULL" mapping or the all-null row
                // skipping of getData.
                row.add(col.getValue(i - 1));
            }
            result.add(row);
        }
        return result;
    }

    @Override
    public List<List<Object>> filterData(List<IColumnFilter> andTheFilters, List<IColumnFilter> orTheFilters) {
        if (andTheFilters == null && orTheFilters == null) {
            throw new IllegalArgumentException("andFilter and orFilter both is null.");
        }
        RoaringBitmap andFilterRs = new RoaringBitmap();
        boolean isFirstFilter = true;
        IColumnStorage<?> columnStorage = null;
        // Every row index 0..rowCount-1 is offered to each filter; with no rows the array is
        // empty.
        int[] rowIndexes = IntStream.rangeClosed(0, rowCount - 1).toArray();
        if (andTheFilters != null) {
            for (IColumnFilter andFilter : andTheFilters) {
                // Group columns take precedence over a measure column of the same name.
                columnStorage =
                    groupColumns.get(andFilter.getColumnName()) == null ? measureColumns.get(andFilter.getColumnName())
                        : groupColumns.get(andFilter.getColumnName());
                if (isFirstFilter) {
                    andFilterRs.or(columnStorage.filter(andFilter, rowIndexes));
                } else {
                    andFilterRs.and(columnStorage.filter(andFilter, rowIndexes));
                }
                isFirstFilter = false;
            }
        }
        RoaringBitmap orFilterRs = new RoaringBitmap();
        if (orTheFilters != null) {
            for (IColumnFilter orFilter : orTheFilters) {
                columnStorage =
                    groupColumns.get(orFilter.getColumnName()) == null ? measureColumns.get(orFilter.getColumnName())
                        : groupColumns.get(orFilter.getColumnName());
                orFilterRs.or(columnStorage.filter(orFilter, rowIndexes));
            }
        }
        // And-filters intersect, or-filters unite, and with both present the two results
        // intersect; e.g. and-results {1,2,3} and {2,3} give {2,3}, or-result {3,5}, final {3},
        // which is row index 2.
        if (andTheFilters == null) {
            andFilterRs = orFilterRs;
        } else if (orTheFilters != null && andTheFilters != null) {
            andFilterRs.and(orFilterRs);
        }

        List<List<Object>> result = new ArrayList<>();
        for (Iterator<Integer> iterator = andFilterRs.iterator(); iterator.hasNext();) {
            int i = iterator.next();
            List<Object> row = new ArrayList<>();
            for (IColumnStorage<?> col : outputOrder) { // 空值处理
                if (MDDimTypeEnum.MEASURE != col.getDimTypeEnum()) {
                    Object val = col.getValue(i - 1);
                    // "NULL" in a non-measure column becomes an empty string here.
                    row.add("NULL".equals(val) ? "" : val);
                } else {
                    row.add(col.getValue(i - 1));
                }
            }
            result.add(row);
        }
        return result;
    }

    /**
     * Description 添加and过滤条件
     */
    public void addAndFilter(IColumnFilter filter) {
        if (andFilters == null) {
            andFilters = new ArrayList<>();
        }
        andFilters.add(filter);
    }

    /**
     * Description 添加or过滤条件
     */
    public void addOrFilter(IColumnFilter filter) {
        if (orFilters == null) {
            orFilters = new ArrayList<>();
        }
        orFilters.add(filter);
    }

    /***
     * @Description 根据字段名称获取字段结构
     * @Param  columnName 字段名称
     * @return kd.epm.epbs.business.relation.storage.IColumnStorage<?>
     */
    public IColumnStorage<?> getColumnByName(String columnName) {
        IColumnStorage<?> columnStorage = groupColumns.get(columnName);
        if (columnStorage == null) {
            columnStorage = measureColumns.get(columnName);
        }
        return columnStorage;
    }

    /***
     * @Description 将当前表的字段、输出顺序和过滤条件复制到initTable
     *
     * @param initTable
     * @return kd.epm.epbs.business.relation.storage.ColumnStorageTable
     */
    public ColumnStorageTable cloneCurrenctTableStructure(ColumnStorageTable initTable) {

        // Writes into the given table rather than creating one, so that table's existing rows and
        // rowCount are kept.
        ColumnStorageTable newTable = initTable;

        for (Map.Entry<String, IColumnStorage<?>> entry : groupColumns.entrySet()) {
            // Added with isOutput false so outputOrder can be rebuilt below in this table's order,
            // pointing at the clones.
            newTable.addGroupColumn(entry.getValue().cloneSelf(), false);
        }
        for (Map.Entry<String, IColumnStorage<?>> entry : measureColumns.entrySet()) {
            newTable.addMeasureColumn(entry.getValue().cloneSelf(), false);
        }

        for (IColumnStorage<?> columnStorage : outputOrder) {
            newTable.outputColumns.add(columnStorage.getName());
            if (MDDimTypeEnum.MEASURE != columnStorage.getDimTypeEnum()) {
                newTable.outputOrder.add(newTable.groupColumns.get(columnStorage.getName()));
            } else {
                newTable.outputOrder.add(newTable.measureColumns.get(columnStorage.getName()));
            }
        }
        // When non-null, the filter lists are shared by reference, so a filter added later through
        // either table applies to both.
        newTable.andFilters = this.andFilters;
        newTable.orFilters = this.orFilters;

        return newTable;
    }

    /***
     * @Description 将当前数据转存到新表，维度字段使用RLE存储
     */
    public ColumnStorageTable shrinkTable() {
        // Only output columns are carried over, with group columns stored as RLEColumnStorage.
        ColumnStorageTable shrinkTable = new ColumnStorageTable("shrink");

        // Adding in outputOrder order keeps the new table's outputOrder aligned with the cells of
        // each row from getData.
        for (IColumnStorage<?> columnStorage : outputOrder) {
            if (MDDimTypeEnum.MEASURE != columnStorage.getDimTypeEnum()) {
                shrinkTable.addGroupColumn(new RLEColumnStorage<>(columnStorage.getName(), columnStorage.getDataType(),
                    columnStorage.getDimTypeEnum(), columnStorage.getRealyDataTypeEnum()));
            } else {
                shrinkTable.addMeasureColumn(columnStorage.cloneSelf());
            }
        }

        // Rows come from getData, so filters and all-null measure skipping apply, and "NULL" group
        // values arrive as null or an empty string.
        List<List<Object>> data = this.getData();

        int rowIndex = 0;
        for (List<Object> row : data) {
            for (int i = 0; i < row.size(); i++) {
                if (shrinkTable.outputOrder.get(i).getDimTypeEnum() != MDDimTypeEnum.MEASURE) {
                    // Group values are appended one per row, keeping the RLE columns in row order.
                    addValueToGroupColumn(shrinkTable.outputOrder.get(i), row.get(i));
                } else {
                    addValueToMeasureColumn(shrinkTable.outputOrder.get(i), rowIndex, row.get(i));
                }
            }
            rowIndex++;
        }

        // Set directly because rows here bypass groupByValues, which normally advances rowCount.
        shrinkTable.rowCount = rowIndex;

        return shrinkTable;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("{\n").append("groupColumns:")
            .append(Arrays.toString(groupColumns.keySet().toArray(new String[0]))).append(",\n")
            .append("MeasureColumns:")
            .append(Arrays.toString(measureColumns.keySet().toArray(new String[0]))).append(",\n")
            .append("rowCount:" + this.rowCount).append("\n")
            .append("filter:" + Arrays.deepToString(new Object[] {andFilters, orFilters})).append("\n}");
        return sb.toString();
    }

    @Override
    public void compress() {
        // Only group columns are compressed; measure columns are left as they are.
        groupColumns.values().forEach(column -> { column.compress(); });
    }

    @Override
    public void storage() {

    }

}

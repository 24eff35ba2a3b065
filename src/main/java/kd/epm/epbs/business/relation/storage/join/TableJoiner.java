/*
 * Performs an equality join across in-memory column-storage tables and copies the selected columns
 * of the matching rows into a new table. The constructor registers the driver table, join adds
 * further tables with their conditions, and output runs the join. First doJoin narrows each table
 * to rows whose join values occur on both sides of every condition. Then the table with the fewest
 * remaining rows drives a per-row lookup into the other side. Bitmap entries are treated as
 * one-based, so each is reduced by one before a column value is read.
 */
package kd.epm.epbs.business.relation.storage.join;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.relation.storage.ColumnStorageTable;
import kd.epm.epbs.business.relation.storage.IColumnStorage;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.util.Pair;

import org.roaringbitmap.RoaringBitmap;

public class TableJoiner {
    //参与关联的列存表
    private LinkedHashMap<String, ColumnStorageTable> joinerTables;

    //表关联条件
    private List<JoinFieldPair> joinContions = new ArrayList<>(8);

    /**
     * The map is keyed by table name and keeps insertion order, so the driver comes first and its
     * name is the alias that conditions must use.
     */
    public TableJoiner(ColumnStorageTable driverTable) {
        joinerTables = new LinkedHashMap<>(4);
        joinerTables.put(driverTable.getTableName(), driverTable);
    }

    /**
     * 表关联
     */
    public TableJoiner join(ColumnStorageTable table, List<JoinFieldPair> joinColumns) {
        // A second table with the same name would overwrite the first in the map, so it is
        // rejected.
        if (joinerTables.containsKey(table.getTableName())) {
            throw new KDBizException("table:"+table.getTableName()+" has been joined");
        }
        joinerTables.put(table.getTableName(), table);
        // Conditions pile up in call order, and both doJoin and output apply them in that order.
        this.joinContions.addAll(joinColumns);
        return this;
    }

    /**
     * 输出行数据
     */
    public ColumnStorageTable output(List<TabField> outputColumns) {
        //任一表没有数据就不关联
        boolean isNodata = joinerTables.values().stream().anyMatch(table -> table.getRowCount() <= 0);
        // When any joined table has no rows, null is returned rather than an empty table.
        if(isNodata) {
            return  null;
        }

        Map<String, RoaringBitmap> joinResult = doJoin();
        // doJoin returns an empty map when a condition finds no shared value, and a table that no
        // condition mentions never gets an entry. Either way the sizes differ and null is
        // returned.
        if (joinResult.size() != joinerTables.size()) {
            return null;
        }
        ColumnStorageTable outputTable = constructOutputTable(outputColumns);
        //找出最小数据表
        Optional<Pair<String, Integer>> minTableRecords = joinResult.entrySet().stream()
                .map(entry -> Pair.onePair(entry.getKey(), entry.getValue().toArray().length))
                .min((p1, p2) -> p1.p2 - p2.p2);
        // Driving from the table with the fewest candidate rows keeps the outer loop short; for
        // example, 10000 surviving rows mean 10000 iterations.
        RoaringBitmap minTableIndexes = joinResult.get(minTableRecords.get().p1);
        String minRecordTable = minTableRecords.get().p1;
        //找出最小数据表中的主键索引
        //以主键索引向被关联表分组、条件过滤
        RoaringBitmap tabBSearchIndexes = new RoaringBitmap();
        RoaringBitmap tempIndexes = null;
        boolean isStartLine = true;
        //创建对象数组
        Object[] groupColumns = new String[outputTable.getGroupColumns().size()];
        Object[] mearsures = new Object[outputTable.getMeasureColumns().size()];
        for (int i : minTableIndexes.toArray()) {//最小数据表中的主键索引
            // Cleared for each driver row so matches found for one row never carry into the next.
            tabBSearchIndexes.clear();
            isStartLine = true;
            for (JoinFieldPair joinContion : joinContions) {
                TabField tabAField = joinContion.getLeftColumn();
                TabField tabBField;
                // Each condition is turned so tabA is the driver table's side. The value is read
                // from driver row i-1 and searched for in the other table's column.
                if (tabAField.tableAlias.equalsIgnoreCase(minRecordTable)) {
                    tabBField = joinContion.getRightColumn();
                } else {
                    tabAField = joinContion.getRightColumn();
                    tabBField = joinContion.getLeftColumn();
                }
                tempIndexes = join_TabA_On_TabB_ByIndex(joinerTables.get(tabAField.tableAlias), i - 1, joinerTables.get(tabBField.tableAlias), tabAField, tabBField);
                // The first condition seeds the set by OR into the empty bitmap. Later conditions
                // AND into it, leaving only the rows of the other table that match the driver row
                // on every condition.
                if (isStartLine) {
                    tabBSearchIndexes.or(tempIndexes);
                } else {
                    tabBSearchIndexes.and(tempIndexes);
                }
                isStartLine = false;
            }
            for (int k : tabBSearchIndexes.toArray()) {
                // Counters restart for each output row, and the two arrays are reused, so each row
                // overwrites the same slots.
                int groupIdx = 0;
                int measureIdx = 0;
                //按照输出字段的顺序取对应的值
                for (TabField field : outputColumns) {
                    // Fields of the driver table read row i-1, and all other fields read row k-1
                    // of their own table.
                    int rowIdx = field.tableAlias.equalsIgnoreCase(minRecordTable) ? i - 1 : k - 1;
                    //输出数据中没有表的概念，只有字段的概念，因此需要维度或指标区分
                    if (MDDimTypeEnum.MEASURE == outputTable.getColumnByName(field.fieldName).getDimTypeEnum()) {
                        mearsures[measureIdx++] = joinerTables.get(field.tableAlias)
                                .getColumnByName(field.fieldName).getValue(rowIdx);
                    } else {
                        // Group values are stored as strings through toString.
                        groupColumns[groupIdx++] = joinerTables.get(field.tableAlias)
                                .getColumnByName(field.fieldName).getValue(rowIdx).toString();
                    }
                }
                //添加的数据跟输出字段数一一对应
                outputTable.addMultiMeasureByRow(groupColumns, mearsures);
            }
        }
        return outputTable;
    }

    /**
     * Reads tabA's join value at a zero-based row and returns the bitmap of tabB rows that
     * searchOf finds for that value.
     */
    private RoaringBitmap join_TabA_On_TabB_ByIndex(ColumnStorageTable tabA, int tabARowIndex,
                                                    ColumnStorageTable tabB, TabField tabAField, TabField tabBField) {
        IColumnStorage<?> tabAColumn = tabA.getColumnByName(tabAField.fieldName);
        Object val = tabAColumn.getValue(tabARowIndex);
        IColumnStorage<?> tabBColumn = tabB.getColumnByName(tabBField.fieldName);
        return search(tabBColumn, val);
    }

    /**
     * 将关联表两边的关联等值条件进行匹配
     * 将TableA和TableB都过滤了一遍以后， 存在TabableA所有关联字段索引，以及存在tableB中所有关联字段索引
     * A表-字段1    A表-字段2   B表-字段1  B表-字段2
     * A(1)          A(1)       B(1)      B(1)
     * A(1)          A(2)       B(2)      B(2)
     * A(1)          A(2)
     * A(2)          A(2)
     * 则出现关联，其中表对应的索引在条件值对应索引集合中都要存在，即{A(1),A(2)},{A(1),A(2)},B(1,2)
     */
    private Map<String, RoaringBitmap> doJoin() {
        Map<String, RoaringBitmap> joinResult = new HashMap<>(this.joinerTables.size());
        for (JoinFieldPair contion : this.joinContions) {
            TabField leftField = contion.getLeftColumn();
            TabField rightField = contion.getRightColumn();
            // A condition whose two sides name the same table is rejected.
            if(leftField.tableAlias.equals(rightField.tableAlias)) {
                //关联表关联条件两边表一致，错误
                throw new KDBizException("left and right table alias must be different");
            }
            IColumnStorage<?> leftColumn = this.joinerTables.get(leftField.tableAlias).getColumnByName(leftField.fieldName);
            if (leftColumn == null) {
                throw new KDBizException(String.format("not found column %s on table %s", leftField.fieldName, leftField.tableAlias));
            }
            IColumnStorage<?> rightColumn = this.joinerTables.get(rightField.tableAlias).getColumnByName(rightField.fieldName);
            if (rightColumn == null) {
                throw new KDBizException(String.format("not found column %s on table %s", rightField.fieldName, rightField.tableAlias));
            }
            //根据关联条件,最左表的列所有不重复数值
            Set<?> leftColumnValues = leftColumn.getDistinctData();
            //根据关联条件,最右表的列所有不重复数值
            Set<?> rightColumnValues = rightColumn.getDistinctData();
            // After retainAll the set holds only values found in both columns. With the test data,
            // ids 0..99999 on both sides keep all 100000 values, while names keep only
            // John0..John9999, which is 10000 values.
            leftColumnValues.retainAll(rightColumnValues);
            if (leftColumnValues.isEmpty()) {//左右表没有可以关联的数值，本次关联失败
                joinResult.clear();
                return joinResult;
            }
            //下面是左右表有关联的数值情况
            //获取包含关联数据的所有索引列表
            RoaringBitmap leftBitmap = collectJoinResultIndex(leftColumn, leftColumnValues);
            RoaringBitmap rightBitmap = collectJoinResultIndex(rightColumn, leftColumnValues);
            //通过所有关联条件的交集，整理每个表对应的索引，把所有索引都能穷尽，则得出按条件都在所有表中匹配的所有数据集合
            RoaringBitmap newLeftBitmap = joinResult.compute(leftField.tableAlias, (k, v) -> {
                if (v == null) {
                    return leftBitmap;
                }
                v.and(leftBitmap);
                return v;
            });
            RoaringBitmap newRightBitmap = joinResult.compute(rightField.tableAlias, (k, v) -> {
                if (v == null) {
                    return rightBitmap;
                }
                v.and(rightBitmap);
                return v;
            });
            // An empty intersection means no row of that table can meet the conditions seen so
            // far, so the whole join is given up.
            if (newLeftBitmap.isEmpty() || newRightBitmap.isEmpty()) {//穷尽以后为空，说明表之间无法用该条件穷尽
                joinResult.clear();
                return joinResult;
            }
        }
        return joinResult;
    }

    /**
     * 获取包含关联数据的所有索引列表
     */
    private RoaringBitmap collectJoinResultIndex(IColumnStorage<?> column, Set<?> joinValue) {
        // Unions the row bitmaps of every shared value and skips values for which search returns
        // null.
        RoaringBitmap joinResult = new RoaringBitmap();
        for (Object value : joinValue) {
            RoaringBitmap bitmap = search(column, value);
            if (bitmap != null) {
                joinResult.or(bitmap);
            }
        }
        return joinResult;
    }

    @SuppressWarnings("unchecked")
	private <T> RoaringBitmap search(IColumnStorage<T> column, Object value) {
        // Unchecked cast: callers must pass a value of the column's element type.
        RoaringBitmap bitmap = column.searchOf((T) value);
        return bitmap;
    }

    @SuppressWarnings("unchecked")
	private ColumnStorageTable constructOutputTable(List<TabField> outputColumns) {
        // Each output column is a clone of its source column. Measures and group columns are kept
        // apart but each stays in output order, and the row arrays built in output rely on that
        // order.
        ColumnStorageTable outputTable = new ColumnStorageTable();
        for (TabField tabField : outputColumns) {
            ColumnStorageTable table = this.joinerTables.get(tabField.tableAlias);
            // An unknown table or column throws KDBizException, though this check runs only after
            // the join has succeeded.
            if (table == null) {
                throw new KDBizException("not found table:"+tabField.tableAlias);
            }
            IColumnStorage<?> column = table.getColumnByName(tabField.fieldName);
            if (column == null) {
                throw new KDBizException(String.format("not found column %s on table %s", tabField.fieldName, tabField.tableAlias));
            }
            if (MDDimTypeEnum.MEASURE == column.getDimTypeEnum()) {
                outputTable.addMeasureColumn(column.cloneSelf());
            } else {
                outputTable.addGroupColumn(column.cloneSelf());
            }
        }
        return outputTable;
    }
}

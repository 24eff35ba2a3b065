/*
 * Splits a growing column table into a queue of shards, with this object as the queue head and
 * first shard. Each add first checks whether the current shard is full; if so, it appends an empty
 * table cloned from the head's structure and writes into that. Reads fold every later shard's rows
 * back into the head, leave it as the only shard and compress it. They then return the head's own
 * data.
 */
package kd.epm.epbs.business.relation.storage;

import java.util.ArrayDeque;
import java.util.List;

/**
 * <h3>分区表，可以不断增加数据，而不用担心内存不够</h3>
 */
public class ColumnStorageShardingTable extends ColumnStorageTable {

    private int shardingSize = DEFAULT_SHARDING_SIZE;

    public static final int DEFAULT_SHARDING_SIZE = 5000;


    private ArrayDeque<ColumnStorageTable> shardingQueue = new ArrayDeque<>();

    private ColumnStorageTable currentShardingTable;

    public ColumnStorageShardingTable() {
        this(DEFAULT_SHARDING_SIZE);
    }

    /**
     * shardingSize must be positive because checkSharding takes the row count modulo it.
     */
    public ColumnStorageShardingTable(int shardingSize) {
        this.shardingSize = shardingSize;
        shardingQueue.add(this);
        currentShardingTable = this;
    }

    /**
     * 此方法要自己保证数据维度不重复
     */
    public void  addMeasureByRowOnSharding(Object[] colVales, String measureName, Object measure){
        // Checked before the write so the row lands in a fresh shard when the current one is full.
        checkSharding();
        currentShardingTable.addMeasureByRow(colVales,measureName,measure);
    }

    /**
     * 此方法要自己保证数据维度不重复
     */
    public void addMultiMeasureByRowOnSharding(Object[] colVales,Object... measures){
        checkSharding();
        currentShardingTable.addMultiMeasureByRow(colVales,measures);
    }

    public List<List<Object>> getDataOnSharding() {
        mergeShardingTable();
        // After the merge the head is this object, so the parent's data covers every shard.
        return super.getData();
    }


    public List<List<Object>> getGroupByDataOnSharding(List<String> groupByColumns) {
        mergeShardingTable();
        return super.getGroupByData(groupByColumns);
    }


    protected void mergeShardingTable() {
        // The head is always this table: the constructor enqueues it first and the merge adds it
        // back after draining the rest.
        ColumnStorageTable currentTable = shardingQueue.poll();
        int groupbySize = currentTable.groupColumns.size();
        int measureSize = currentTable.measureColumns.size();
        Object[] groupByValues = new Object[groupbySize];
        // Sized from the head's columns and reused for each copied row; shards match the head's
        // layout because checkSharding clones it.
        Object[] measureValues = new Object[measureSize];
        ColumnStorageTable nextTable = null;
        while ((nextTable = shardingQueue.poll()) != null) {
            IColumnStorage<?>[] groupByColumns = nextTable.groupColumns.values().toArray(new IColumnStorage[0]);
            IColumnStorage<?>[] measureColumns = nextTable.measureColumns.values().toArray(new IColumnStorage[0]);
            for (int i = 0; i < nextTable.getRowCount(); i++) {
                int groupIndex = 0;
                int measureIndex = 0;
                for (IColumnStorage<?> group : groupByColumns) {
                    groupByValues[groupIndex++] = group.getValue(i);
                }
                for (IColumnStorage<?> measure : measureColumns) {
                    measureValues[measureIndex++] = measure.getValue(i);
                }
                currentTable.addMultiMeasureByRow(groupByValues, measureValues);
            }
        }
        shardingQueue.add(currentTable);
        // Later adds go into the head again; a new shard starts only when its row count next
        // reaches a multiple of shardingSize.
        currentShardingTable = currentTable;
        compress();
    }


    private void checkSharding() {
        // A new shard starts when the current one holds a nonzero multiple of shardingSize rows.
        // With 5000, row 5001 goes into the new shard. The new shard copies the head table's
        // column structure.
        if (currentShardingTable.getRowCount() != 0 && currentShardingTable.getRowCount() % shardingSize == 0) {
            ColumnStorageTable tailTable = shardingQueue.peek();
            shardingQueue.add(tailTable.cloneCurrenctTableStructure(new ColumnStorageTable()));
            tailTable.compress();
            currentShardingTable = shardingQueue.getLast();
        }
    }
}

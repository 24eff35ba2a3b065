/*
 * Spreads columnar aggregation over several sharding tables that pool threads fill and that are
 * then folded into one. Rows travel as RowData through one bounded queue per worker. Each worker
 * drains its queue into its own table until it takes a RowData whose group values are null, then
 * merges that table and counts down the latch. Every table is made by createColumnStorageTable and
 * kept in shardingQueue, and startParallel makes mainTable before any worker table. Reads call
 * mergeShardingTable, which replays the other queued tables' rows into the head table, and
 * mainTable then answers the read.
 */
package kd.epm.epbs.business.relation.storage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;

/**
 * @Description 多线程的存储方式
 *              分为：
 *              1、最普通的添加数据
 *              2、根据维度分组获取数据
 *              3、全部获取数据
 */
public class ParallelColumnStorageTable extends ColumnStorageTable {

	/**
	 * Rows per sharding table; it is also the batch width used to pick a segment queue and the
	 * logging interval in consumeRowData.
	 */
	public static final int DEFAULT_SHARDING_SIZE = 5000;

	private static final int PARALLEL_DEFAULT_SIZE = 2;

	private static final int SEGMENT_DEFAULT_SIZE = 5000;

	/**
	 * Capacity of each worker's blocking queue; checkFull waits on the current queue until it has
	 * room.
	 */
	private static final int QUEUE_DEFAULT_SIZE = 200000;

	//分段汇总规模
	private int shardingSize = DEFAULT_SHARDING_SIZE;

	private int parallelSize = PARALLEL_DEFAULT_SIZE;

	/**
	 * Holds every table made by createColumnStorageTable, in creation order; mergeShardingTable
	 * folds all of them into the head.
	 */
	private ArrayDeque<ColumnStorageShardingTable> shardingQueue = new ArrayDeque<>();

	/**
	 * Takes direct adds and is the table that worker 0 fills; reads are answered from it after
	 * merging.
	 */
	private ColumnStorageShardingTable mainTable;

	/**
	 * One bounded queue per worker, at the same index as the worker that drains it.
	 */
	private List<BlockingQueue<RowData>> segments;

	private CountDownLatch latch; //初始化和线程数一致

	/**
	 * Drives getSegmentQueue: each block of DEFAULT_SHARDING_SIZE counts maps to the next queue in
	 * turn.
	 */
	private int counter = 0; //这个主线程只有一个

	private WatchLogger logger = EpbsLogFactory.getWatchLogInstance(this.getClass());

	public ParallelColumnStorageTable(int parallelSize) {
		this(DEFAULT_SHARDING_SIZE,parallelSize);
	}

	public ParallelColumnStorageTable(int shardingSize,int parallel) {
		this.shardingSize = shardingSize;
		this.parallelSize = parallel;
		// Queues are built for the parallelSize given here, and no shown code adds to or removes
		// from this list later.
		segments = new ArrayList<>(parallelSize);
		for(int i = 0;i<parallelSize;i++) {
			segments.add(new ArrayBlockingQueue<>(QUEUE_DEFAULT_SIZE));
		}
	}

	public void adjustParallelSize(int parallel) {
		this.parallelSize = parallel;
	}

	/**
	 * Must run before any add or read, since those all go through mainTable; it also places
	 * mainTable in shardingQueue.
	 */
	public void startParallel() {
		///初始化主sharding table
		mainTable = createColumnStorageTable();
	}

	/**
	 * Starts one pool task per worker. Task 0 writes into mainTable, and every other task gets a
	 * fresh cloned table registered in shardingQueue, so the later merge gathers them all.
	 */
	private void createConsumer() {
		for(int i = 0;i<parallelSize;i++) {
			int index = i;
			ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_MDDQUERY_POOLS).execute(()->{
				ColumnStorageShardingTable copyTable = (index==0?mainTable:createColumnStorageTable());
				consumeRowData(copyTable,segments.get(index));
			});
		}

		// Sized to the worker count so that each worker's single countDown accounts for one task.
		latch = new CountDownLatch(parallelSize);
	}

	private void consumeRowData(ColumnStorageShardingTable table,BlockingQueue<RowData> queue) {
		try {
			RowData rowData = null;
			int count = 0;
			// Blocks on take; a RowData with null groupColumnValues marks the end of the stream
			// and stops the loop without being stored.
			while((rowData = queue.take()).groupColumnValues!=null){
				count++;
				if(count%DEFAULT_SHARDING_SIZE ==0) {
					logger.info(Thread.currentThread().getName()+"-queue-zise:"+queue.size());
				}
				// An Object[] payload is a set of positional measures; anything else is a single
				// value stored under measureName.
				if(rowData.measureColumnValues instanceof Object[] ) {
					table.addMultiMeasureByRowOnSharding(rowData.groupColumnValues,rowData.measureColumnValues);
				}else {
					table.addMeasureByRowOnSharding(rowData.groupColumnValues,rowData.measureName,rowData.measureColumnValues);
				}
			}
			//汇总
			table.mergeShardingTable();
		} catch (InterruptedException ex) {
			logger.error("consumeRowData-error!",ex);
		}finally {
			// Runs on interrupt as well, so every worker counts down exactly once, whether or not
			// it failed.
			latch.countDown();
		}
	}

	public void addMeasureByRowOnSharding(Object[] colVales, String measureName, Object measure) {
		mainTable.addMeasureByRowOnSharding(colVales,measureName,measure);
	}

	public void addMultiMeasureByRowOnSharding(Object[] colVales, Object... measures) {
		mainTable.addMultiMeasureByRowOnSharding(colVales,measures);
	}

	private BlockingQueue getSegmentQueue(){
			// Example: with counter 12000 and parallelSize 2, 12000/5000 = 2 and 2 % 2 = 0, so
			// counts 10000 to 14999 pick queue 0 and counts 15000 to 19999 pick queue 1.
			int index = (counter/DEFAULT_SHARDING_SIZE) % parallelSize;
		return segments.get(index);
	}

	private void checkFull(){
		// An empty queue has room, so no wait is needed.
		if(getSegmentQueue().isEmpty()) {
			return;
		}
		// Polls every 20 ms until the current queue has free capacity; an interrupt is logged and
		// the wait carries on.
		while(getSegmentQueue().remainingCapacity()==0) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}
	}




	/**
	 * @Description 结束并行计算
	 */
	public void endParallel() {

	}

	public List<List<Object>> getDataOnSharding(){
	//这个获取data 先merge一下 shardingTable 然后返回
		mergeShardingTable();
		return mainTable.getDataOnSharding();
	}

	public List<List<Object>> getGroupByDataOnSharding(List<String> groups) {
		// Folds the other tables in first so that the grouping sees every row.
		mergeShardingTable();
		return mainTable.getGroupByDataOnSharding(groups);
	}

	/**
	 * Polls the head table as the target and replays every row of the remaining tables into it;
	 * merged tables leave the queue and the target returns to its head. Expects at least one table to be queued.
	 */
	protected void mergeShardingTable(){
		ColumnStorageShardingTable currentTable = shardingQueue.poll();
		int groupbySize = currentTable.groupColumns.size();
		int measureSize = currentTable.measureColumns.size();

		// These buffers are reused for every replayed row. Positions come from the column maps'
		// iteration order, so the tables need the same column layout.
		Object[] groupByValues = new Object[groupbySize];
		Object[] measureValues = new Object[measureSize];

		ColumnStorageShardingTable nextTable = null;
		while((nextTable=shardingQueue.poll())!=null){
			IColumnStorage<?>[] groupByColumns =  nextTable.groupColumns.values().toArray(new IColumnStorage[0]);
			IColumnStorage<?>[] measureColumns = nextTable.measureColumns.values().toArray(new IColumnStorage[0]);
			for(int i = 0;i<nextTable.getRowCount();i++) {
				int groupIndex = 0;
				int measureIndex = 0;
				for(IColumnStorage<?> group:groupByColumns) {
					groupByValues[groupIndex++] = group.getValue(i);
				}
				for(IColumnStorage<?> measure:measureColumns) {
					measureValues[measureIndex++] = measure.getValue(i);
				}
				currentTable.addMultiMeasureByRow(groupByValues,measureValues);
			}
		}
		shardingQueue.addFirst(currentTable);
	}

	/**
	 * Synchronized because pool threads and the caller may create tables at the same time; the add
	 * and getLast run as one step, so each caller gets the table it just queued.
	 */
	private synchronized ColumnStorageShardingTable createColumnStorageTable() {
		shardingQueue.add((ColumnStorageShardingTable)cloneCurrenctTableStructure(new ColumnStorageShardingTable(shardingSize)));
		return shardingQueue.getLast();
	}

	/**
	 * One queued row: group values plus either a single measure with its name or an Object[] of
	 * measures. Null groupColumnValues is the end marker.
	 */
	static class RowData {
		Object[] groupColumnValues;
		Object measureColumnValues;
		String measureName;

		public RowData(Object[] groupColumnValues, String measureName, Object measureColumnValues) {
			this.groupColumnValues = groupColumnValues;
			this.measureColumnValues = measureColumnValues;
			this.measureName = measureName;
		}

		static RowData of(Object[] groupColumnValues, String measureName, Object measureColumnValues){
			return new RowData(groupColumnValues,measureName,measureColumnValues);
		}


	}

	/**
	 * Returns the inherited list itself, so any change the caller makes to it affects this table.
	 */
	public List<IColumnStorage<?>> getOutputOrder() {
		return this.outputOrder;
	}
}

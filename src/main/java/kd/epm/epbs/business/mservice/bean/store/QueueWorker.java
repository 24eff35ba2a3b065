/*
 * Drains an MDResultSetReader into a SegmentationStoreTable. run() first buffers every row,
 * reordering each from the reader's measures-then-dimensions layout into dimensions-then-measures.
 * It then builds, for each row, a dimension key from the table's dimension meta and a measure
 * array from its measure meta, and passes both to storeTable.add. The metric column name falls
 * back to "Metric" when given empty.
 */
package kd.epm.epbs.business.mservice.bean.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.olap.bean.MDResultSetMetaData;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.StringUtils;

public class QueueWorker{

	private final MDResultSetReader reader;
	private final SegmentationStoreTable storeTable;
	private String DIM_METRIC = "Metric";

	public QueueWorker(MDResultSetReader reader, SegmentationStoreTable storeTable, String metric) {
		this.reader = reader;
		this.storeTable = storeTable;
		if (StringUtils.isEmpty(metric)){
			DIM_METRIC = "Metric";
		} else {
			DIM_METRIC = metric;
		}
	}

	public void run() throws InterruptedException {
		MDResultSetMetaData metaData = reader.getMetaData();
		List<String> measures = reader.getCs().getMeasures();
		List<String> dimensions = reader.getCs().getDimensions();
		int dimSize = dimensions.size();
		int measureSize = measures.size();
		RowMeta dimMeta = storeTable.getDimMeta();
		int metricIdx = metaData.getColIndex(DIM_METRIC);
		int moneyIdx = metaData.getColIndex(DimConstant.MEASURE_KEY);
		List<Object[]> rows = new ArrayList<>(128);

		// Every row is held in memory before anything is written to the store table.
		while (true) {
			Object[] values = reader.nextAndReturnArray();
			if (null==values) {
				break;
			}
			// ===== 2. 根据 index 映射字段 =====
			Object[] row = new Object[values.length];
			// values: measure + dimension
			for (int i = 0; i < dimSize; i++) {
				// Measures come first in values, so dimension i sits at i + measureSize; with 2
				// measures, dimension 0 is read from values[2]. A null becomes the string "NULL".
				int cacheKey = i+measureSize;
				if (null == values[cacheKey]){
					// 补NUll，用String不同，Null不需要转换
					row[i] = "NULL";
					continue;
				}
				row[i] = values[cacheKey].toString();
			}
			// Moves measures behind the dimensions: with 3 dimensions, row[3] gets values[0].
			for (int i = dimSize; i < values.length; i++) {
				// values: measure + dimension
				row[i] = values[i-dimSize];
			}

			rows.add(row);
		}

		// 缓存指标
		RowMeta measureMeta = storeTable.getMeasureMeta();
		int size = dimMeta.getFieldCount();
		Map<String, Integer> measureIndexCache = new HashMap<>(32);
		for (Object[] row : rows) {
			// 1. 维度 Key
			List<String> rowKey = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				String name = dimMeta.getFieldName(i);
				// A column missing from the metadata or a null value yields "NULL", so every key
				// has exactly the dimension meta's field count.
				int idx = metaData.getColIndex(name);
				if (idx >= 0 && null != row[idx]) {
					rowKey.add((String)row[idx]);
				} else {
					// 维度值缺省字段设置NULL代表，避免技术指标维度为空
					rowKey.add("NULL");
				}
			}
			// With a metric column, the index is the metric name's position in the measure meta,
			// cached per name. Without one, non-mddx mode uses the table's MEASURE_KEY_IDX and
			// throws if it is negative. In mddx mode the index stays -1, and the branch below
			// fills every measure column.
			int measureIndex = -1;
			if (metricIdx>=0){
				String metric = row[metricIdx].toString();
				if (measureIndexCache.containsKey(metric)){
					measureIndex = measureIndexCache.get(metric);
				}else{
					measureIndex = measureMeta.getFieldIndex(metric);
					measureIndexCache.put(metric,measureIndex);
				}
			}else if (!storeTable.isMddx()){
				// BCM多维金额字段
				// FMONEY需要区分适应结构的问题，就需要知道具体列在哪个位置
				if(storeTable.getMEASURE_KEY_IDX()>=0){
					measureIndex = storeTable.getMEASURE_KEY_IDX();
				}else{
					throw new EpbsDBException("field FMONEY not found.");
				}
			}

			Object[] mValues = new Object[measureMeta.getFieldCount()];
			if (mValues.length>0){
				if (!storeTable.isMddx()){
					if(moneyIdx >=0){
						Object value = row[moneyIdx ];
						// Strings starting with "/OADate" are converted by
						// DateTimeUtils.formatDateToUTC before storing.
						if(value instanceof String && ((String)value).startsWith("/OADate")){
							value =  DateTimeUtils.formatDateToUTC(String.valueOf(value));
						}
						mValues[measureIndex] = value;
					}else{
						// With no money column, the metric's slot stays null.
						mValues[measureIndex] = null;
					}

				}else{
					// MDDX，多字段，直接遍历指标
					for(int i=0; i<mValues.length; i++){
						Object value = row[metaData.getColIndex(measureMeta.getFieldName(i))];
						if(value instanceof String && ((String)value).startsWith("/OADate")){
							value =  DateTimeUtils.formatDateToUTC(String.valueOf(value));
						}
						mValues[i] = value;
					}
				}

			}

			// 3. 放入分区缓存
			storeTable.add(rowKey, mValues);
		}
	}
}

/*
 * Holds dimension-keyed measure rows in 32 hash partitions and answers queries by filtering each
 * partition in parallel, then either merging rows by the group columns or projecting them
 * directly. The constructor fixes the dimension and measure layouts and creates every partition,
 * and add spreads rows across them by key hash. gets builds a source layout of dimensions then
 * measures, runs buildSegment for each non-empty partition on the shared pool and waits on a
 * latch. It then passes the results through aggregateSegment and groupSegment into one list of
 * rows in the caller's layout. setFilters should be called before gets, and close shuts the pool
 * down once the table is no longer queried.
 */
package kd.epm.epbs.business.mservice.bean.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class SegmentationStoreTable {

    private static final Log log = LogFactory.getLog(SegmentationStoreTable.class);

    private static final int partitions = 32;//分区

    protected List<QFilter> filters;
    protected RowMeta dimMeta;
    protected RowMeta measureMeta;
    protected RowMeta meta;
    /**
     * group stays null when no group string is given; dims and measures keep the iteration order
     * of the sets passed in, and that order defines the column order of dimMeta, measureMeta and
     * every row key.
     */
    protected String[] group = null, dims = null, measures = null;
    /**
     * Partition number 0 to 31 mapped to its Segment; the constructor creates all partitions up
     * front.
     */
    protected Map<Integer, Segment> segments;
    /**
     * The pool is sized to the partition count, so all partition filters can run at once; it lives
     * as long as the table and is released only by close.
     */
    protected final ExecutorService filterWorker = Executors.newFixedThreadPool(partitions);
    protected int MEASURE_KEY_IDX;
    /**
     * Only select fields carrying a function are kept, keyed by name; every Segment receives this
     * map along with measureMeta.
     */
    protected Map<String, BizDataModelRequest.SelectField> measureSelects;

    private boolean mddx, emptyFilter = false;

    public SegmentationStoreTable(List<BizDataModelRequest.SelectField> selects, RowMeta meta, Set<String> dims, Set<String> measures, String group) {
        this.meta = meta;

        // Comma-separated, so "a,b" gives two group columns.
        if (!StringUtils.isEmpty(group)) {
            this.group = group.split(",");
        }

        if (!CollectionUtils.isNotEmpty(dims)) {
            throw new EpbsDBException(DataEngineErrorCode.DS_1004, "Empty Dims Error.");
        }

        this.dims = new String[dims.size()];

        Field[] fs = new Field[dims.size()];
        int idx = 0;
        for (String s : dims) {
            Field f = meta.getField(s);
            fs[idx] = new Field(f.getName(), f.getDataType());
            this.dims[idx++] = s;
        }
        dimMeta = new RowMeta(fs);

        if (!CollectionUtils.isNotEmpty(measures)) {
            throw new EpbsDBException(DataEngineErrorCode.ODS_1000, "Empty Measures Error.");
        }
        this.measures = new String[measures.size()];

        Field[] mfs = new Field[measures.size()];
        idx = 0;
        for (String s : measures) {
            // A measure absent from the source metadata still gets a column, typed as string, so
            // measureMeta has one column per measure.
            Field f = meta.getField(s, false);
            if (null != f) {
                mfs[idx] = new Field(f.getName(), f.getDataType());
            } else {
                mfs[idx] = new Field(s, DataType.StringType);
            }
            this.measures[idx++] = s;
        }
        measureMeta = new RowMeta(mfs);

        measureSelects = new HashMap<>(4);
        if (CollectionUtils.isNotEmpty(selects)) {
            for (BizDataModelRequest.SelectField select : selects) {
                if (StringUtils.isNotEmpty(select.getFunc())) {
                    measureSelects.put(select.getName(), select);
                }
            }
        }

        segments = new ConcurrentHashMap<>(partitions);
        for (int i = 0; i < partitions; i++) {
            segments.put(i, new Segment(measureSelects, measureMeta));
        }

        // Position of the measure-key column among the measures; elsewhere the code treats a
        // negative index from the non-strict lookup as an absent column.
        MEASURE_KEY_IDX = measureMeta.getFieldIndex(DimConstant.MEASURE_KEY, false);
    }

    /**
     * 未实现，不加入任何数据，仅返回耗时
     *
     * @param storeRow
     * @return
     */
    public long add(Row storeRow) throws InterruptedException {
        long t = System.currentTimeMillis();//计算使用时间

        return System.currentTimeMillis() - t;
    }

    /**
     * 单行加入
     *
     * @param keys
     * @param values
     * @return
     */
    public long add(List<String> keys, Object[] values) throws InterruptedException {
        long t = System.currentTimeMillis();//计算使用时间
        ArrayKey rowKey = ArrayKey.from(keys);
        // Equal keys always land in the same partition. Example: a key hashing to -70 gives abs
        // 70, and 70 % 32 = 6, so it goes to segment 6.
        int partition = Math.abs(rowKey.hashCode()) % partitions;
        segments.get(partition).put(rowKey, values);
        return System.currentTimeMillis() - t;
    }

    /**
     * 构建分区
     *
     * @param rows
     * @param srcMeta
     * @param valueSize
     * @param target
     */
    public void buildSegment(Map<ArrayKey, Object[]> rows, RowMetaPlus srcMeta, int valueSize, Segment target) {
        int i = 0;
        // Maps each key column name to its index in srcMeta: the group columns when grouping,
        // otherwise the dimensions.
        Map<String, Integer> dimIndexMapping = new HashMap<>(16);
        if (group != null) {
            for (String dim : group) {
                dimIndexMapping.put(dim, srcMeta.getFieldIndex(dim));
            }
        } else {
            for (String dim : dims) {
                dimIndexMapping.put(dim, srcMeta.getFieldIndex(dim));
            }
        }

        for (Map.Entry<ArrayKey, Object[]> subEntry : rows.entrySet()) {
            Object[] values = new Object[valueSize];

            //维度值
            i = 0;
            // Rebuilds a full row in srcMeta layout, with the key strings first in dims order and
            // then the measure values. Example: dims entity and account with measure amount, key
            // E1, A1 and value 100 give E1, A1, 100. The row key must therefore hold one string
            // per dimension in dims order.
            for (String dim : subEntry.getKey().getData()) {
                values[i++] = dim;
            }

            //指标值
            for (Object value : subEntry.getValue()) {
                values[i++] = value;
            }

            // Rows rejected by the filter list are dropped before they reach the target segment.
            if (!DataSetRowUtil.filter(values, filters, srcMeta, emptyFilter)) {
                continue;
            }

            // With group columns, rows sharing the same group values are merged through aggregate;
            // otherwise each row is stored under its full dimension key.
            if (null != group && group.length != 0) {
                ArrayKey key = key(values, dimIndexMapping, group);
                target.aggregate(key, subEntry.getValue());
            } else {
                ArrayKey key = key(values, dimIndexMapping, dims);
                target.put(key, subEntry.getValue());
            }
        }
    }

    /**
     * 分区聚合在一块
     *
     * @param rows
     * @param rs
     * @param rowMeta
     * @return
     */
    public Segment aggregateSegment(Map<Integer, Segment> rows, List<Object[]> rs, RowMeta rowMeta) {
        // This segment receives merged groups only in the grouped case; in the ungrouped case it
        // stays empty and rows go straight into rs.
        Segment value = new Segment(measureSelects, measureMeta);
        for (Map.Entry<Integer, Segment> entry : rows.entrySet()) {
            for (Map.Entry<ArrayKey, Object[]> subEntry : entry.getValue().getRows().entrySet()) {

                if (null != group && group.length != 0) {
                    value.aggregate(subEntry.getKey(), subEntry.getValue());
                } else {
                    // Projects the row onto the caller's layout by alias. A dimension column reads
                    // the key string at that dimension's position, a measure column reads the
                    // stored value, and any other column stays null; the text NULL becomes null.
                    Object[] values = new Object[rowMeta.getFieldCount()];
                    for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                        int idx = dimMeta.getFieldIndex(rowMeta.getFieldAlias(i), false);
                        if (idx >= 0) {
                            String mv = subEntry.getKey().getData()[idx];
                            values[i] = "NULL".equals(mv) ? null : mv;
                        } else {
                            idx = measureMeta.getFieldIndex(rowMeta.getFieldAlias(i), false);
                            if (idx >= 0) {
                                if ("NULL".equals(subEntry.getValue()[idx])) {
                                    values[i] = null;
                                } else {
                                    values[i] = subEntry.getValue()[idx];
                                }
                            } else {
                                values[i] = null;
                            }

                        }
                    }
                    rs.add(values);
                }
            }
        }
        // The merged segment goes to groupSegment, which turns it into rows.
        return value;
    }

    /**
     * 分组
     */
    public void groupSegment(Segment value, List<Object[]> rs, RowMeta rowMeta) {
        // Nothing is emitted without group columns or when no rows survived filtering, so
        // ungrouped queries are left to aggregateSegment.
        if (null != group && !value.getRows().isEmpty()) {
            // The index arrays are computed once; a negative entry means the caller's layout lacks
            // that column, and the value is skipped.
            int[] groupMapping = new int[group.length];
            for (int i = 0; i < group.length; i++) {
                groupMapping[i] = rowMeta.getFieldIndex(group[i], false);
            }

            int[] measureMapping = new int[measureMeta.getFieldCount()];
            for (int i = 0; i < measureMeta.getFieldCount(); i++) {
                measureMapping[i] = rowMeta.getFieldIndex(measureMeta.getFieldName(i), false);
            }

            for (Map.Entry<ArrayKey, Object[]> entry : value.getRows().entrySet()) {
                Object[] values = new Object[rowMeta.getFieldCount()];

                ArrayKey dimValues = entry.getKey();
                for (int i = 0; i < group.length; i++) {
                    int idx = groupMapping[i];
                    if (idx >= 0) {
                        // Key position i holds the value of group column i, because buildSegment
                        // built grouped keys in group order.
                        String mv = dimValues.getData()[i];
                        if ("NULL".equals(mv)) {
                            values[idx] = null;
                        } else {
                            values[idx] = mv;
                        }
                    }
                }

                for (int i = 0; i < measureMeta.getFieldCount(); i++) {
                    int idx = measureMapping[i];
                    if (idx >= 0) {
                        if ("NULL".equals(entry.getValue()[i])) {
                            values[idx] = null;
                        } else {
                            values[idx] = entry.getValue()[i];
                        }
                    }
                }
                // Caller columns not covered by a group column or a measure stay null.
                rs.add(values);
            }
        }
    }

    /**
     * 查询
     *
     * @param rowMeta
     * @return
     */
    public List<Object[]> gets(RowMeta rowMeta) throws InterruptedException {
        //筛选维度和度量
        int valueSize = dimMeta.getFieldCount() + measureMeta.getFieldCount();
        // This is the source layout used for filtering: all dimensions followed by all measures,
        // matching the rows buildSegment assembles.
        Field[] fields = new Field[valueSize];
        for (int i = 0; i < valueSize; i++) {
            Field f;
            if (i < dimMeta.getFieldCount()) {
                f = dimMeta.getField(i);
            } else {
                f = measureMeta.getField(i - dimMeta.getFieldCount());
            }
            fields[i] = new Field(f.getName(), f.getDataType());
        }
        RowMeta srcMeta = new RowMeta(fields);

        // 过滤
        long t = System.currentTimeMillis();
        // One count per partition. Empty partitions count down at once and each submitted task
        // counts down in finally, so the count reaches zero even when a task fails.
        CountDownLatch latch = new CountDownLatch(segments.size());
        Map<Integer, Segment> rows = new HashMap<>(partitions);
        Map<Integer, Exception> errors = new ConcurrentHashMap<>(4);
        RowMetaPlus rowMetaPlus = RowMetaPlus.form(srcMeta);
        for (Map.Entry<Integer, Segment> entry : segments.entrySet()) {
            // Every partition gets an output segment, even an empty one, and each task writes only
            // to its own.
            Segment seg = new Segment(measureSelects, measureMeta);
            rows.put(entry.getKey(), seg);
            Segment segment = entry.getValue();
            if (null == segment || null == segment.getRows() || segment.getRows().isEmpty()) {
                latch.countDown();
                continue;
            }

            filterWorker.execute(() -> {
                try {
                    buildSegment(segment.getRows(), rowMetaPlus, valueSize, seg);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // The error is recorded so the calling thread can rethrow it; the exception
                    // thrown here stays on the pool thread.
                    errors.put(entry.getKey(), e);
                    throw new EpbsDBException(DataEngineErrorCode.ODS_1000, e.getMessage(), e);
                } finally {
                    latch.countDown();
                }
            });
        }

        // Waits at most 1200 seconds; once await returns true, the latch also makes the workers'
        // writes to their output segments visible to this thread.
        boolean await = latch.await(1200, TimeUnit.SECONDS);
        if (!await) {
            throw new EpbsDBException(DataEngineErrorCode.ODS_1000, "Filter await timeout error:" + (System.currentTimeMillis() - t) / 1000);
        }
        if (!errors.isEmpty()) {
            // When several partitions fail, only one recorded error is rethrown.
            Exception e = errors.values().iterator().next();
            throw new EpbsDBException(DataEngineErrorCode.ODS_1000, e.getMessage(), e);
        }

        List<Object[]> rs = new ArrayList<>(16);
        // Grouped results are emitted by groupSegment and ungrouped ones by aggregateSegment, so
        // rows come from only one of the two calls.
        Segment value = aggregateSegment(rows, rs, rowMeta);
        groupSegment(value, rs, rowMeta);
        return rs;
    }

    public void close() {
        // Stops the pool from accepting work, so a later gets call fails when it submits filter
        // tasks.
        filterWorker.shutdown();
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
        // Keeps the empty-filter flag in step with the list for DataSetRowUtil.filter.
        this.emptyFilter = filters == null || filters.isEmpty();
    }

    public ArrayKey key(Object[] values, Map<String, Integer> dimIndexMapping, String[] fields) {
        // fields must be non-empty, and each name must be present in dimIndexMapping for the
        // lookup below to unbox.
        if (null == fields || fields.length == 0) {
            throw new EpbsDBException("empty fields error.");
        }

        List<String> keys = new ArrayList<>(fields.length);
        for (String dim : fields) {
            int idx = dimIndexMapping.get(dim);
            // String.valueOf turns a null value into the text "null".
            keys.add(String.valueOf(values[idx]));
        }

        return ArrayKey.from(keys);
    }

    public boolean isMddx() {
        return mddx;
    }

    public void setMddx(boolean mddx) {
        this.mddx = mddx;
    }

    public RowMeta getDimMeta() {
        return dimMeta;
    }

    public RowMeta getMeasureMeta() {
        return measureMeta;
    }

    public int getMEASURE_KEY_IDX() {
        return MEASURE_KEY_IDX;
    }

    public String[] getDims() {
        return dims;
    }
}

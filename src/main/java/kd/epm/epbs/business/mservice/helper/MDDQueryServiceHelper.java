/*
 * Runs multidimensional cube queries for a business model and turns the results into paged or
 * streamed BizResultDataSet objects. queryMDDWithoutExt and queryMDDWithExtNoAlgoX open a cube
 * connection themselves, while queryMDDWithExt asks the remote epdm MDDQueryService for a DataSet.
 * All three call buildConfig, which uses buildMDDFilter and addDimFilter to turn the request's
 * QFilter tree into dimension member lists and measure expressions. Non-stream results are stored
 * per session in a Guava Cache as a BizModelQueryResultReader, so later page requests for the same
 * session reuse the filled PagerDataSet instead of querying again.
 */
package kd.epm.epbs.business.mservice.helper;

import com.google.common.cache.Cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.PagerDataSet;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.mservice.bean.store.QueueWorker;
import kd.epm.epbs.business.mservice.bean.store.SegmentationStoreTable;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

public class MDDQueryServiceHelper {

    /**
     * Used for per-phase timing messages at info level and for logging each failure before it is
     * wrapped into EpbsDBException.
     */
    private static final Log log = LogFactory.getLog(MDDQueryServiceHelper.class);

    /**
     * 获取og cube connection
     */
    public static OlapConnection getOlapConnection(String cube, long modelId) throws ExecutionException {
        // The connection is opened before it is returned, so the caller owns an open connection
        // and must Close it. A null connection from OlapServiceHelper becomes EpbsDBException
        // DBQ_1002 instead of a NullPointerException later on.
        OlapConnection conn = OlapServiceHelper.getOlapConnection(cube, modelId);
        if (null != conn) {
            conn.Open();
        } else {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Empty OlapConnection Error.");
        }
        return conn;
    }

    /**
     * 查询OG CUBE
     */
    public static BizResultDataSet queryMDDWithoutExt(Cache<String, BizModelQueryResultReader> sessionCache, BizDataModelRequest request, BizModelBean bizModel, boolean isStream) {
        // An empty select list is rejected before any cache lookup or connection is made, so no
        // resources are taken for an invalid request.
        if (CollectionUtils.isEmpty(request.getSelects())) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, ResManager.loadKDString("请设置查询字段列表。", "BizModelQueryServiceHelper_2", "epm-epbs-business", new Object[0]));
        }
        BizModelQueryResultReader reader = null;
        RowMeta rowMeta = request.buildRowMeta(true);
        if (rowMeta == null) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Build RowMeta Error.");
        }
        try {
            // Only non-stream requests read the session cache. A stream request always builds a
            // new reader and never stores it, so each stream gets its own connection.
            if (!isStream) {
                reader = sessionCache.getIfPresent(request.getSession());
            }
            if (null == reader) {
                // Runs before buildConfig, which reads the same request filter list when it builds
                // the member lists and the where clause.
                QFilterUtil.mddLikeQFilters(request.getFilters(), bizModel, true);
                MDDQueryParam param = buildConfig(request, bizModel);
                OlapConnection conn = getOlapConnection(bizModel.getCube(), request.getModelId());
                final SQLBuilder sql;
                MDResultSetReader mdResultSetReader;
                // If building the SQL or running it fails, the connection opened above is closed
                // here, because no reader owns it yet. It is rethrown and then wrapped by the
                // outer catch.
                try {
                    sql = BizModelQueryServiceHelper.buildSql(bizModel.getCube(), request.getTop(), true, param);
                    mdResultSetReader = OlapServiceHelper.queryDataReader(sql, sql.getCubecatalog(), conn);
                } catch (Exception e) {
                    conn.Close();
                    throw e;
                }
                // From here the reader holds both the connection and the result reader. For
                // non-stream requests it is cached, so the connection stays open for later page
                // requests.
                reader = new BizModelQueryResultReader(conn, mdResultSetReader);
                if (!isStream) {
                    sessionCache.put(request.getSession(), reader);
                }
            }
            // Stays empty. It is returned for count-only requests and when the reader has no
            // result reader.
            List<Object[]> rows = new ArrayList<>(8);
            if (null != reader.getReader()) {
                // Streaming hands the live result reader, both row metas and the request filters
                // to BizResultDataSet, and no PagerDataSet is built.
                if (isStream) {
                    final RowMeta srcRowMeta = request.buildSrcRowMeta();
                    return new BizResultDataSet(reader, rowMeta, srcRowMeta, request.getFilters());
                } else {
                    // The PagerDataSet is built only on the first non-stream request of a session.
                    // Later page requests find it on the cached reader and go straight to the page
                    // slice below.
                    if (null == reader.getPagerDataSet()) {
                        final RowMeta srcRowMeta = request.buildSrcRowMeta();
                        int count = 0;
                        int[] groupMapping = null;
                        int[] measureMapping = null;
                        PagerDataSet pagerDataSet;
                        // Group mode takes request.getGroup() as comma-separated field names. For
                        // example "org, period" gives groups ["org", " period"], groupMapping
                        // holds the source indexes of "org" and "period" (trimmed for the lookup),
                        // and measureMapping holds the one index of the MEASURE_KEY column.
                        if (StringUtils.isNotEmpty(request.getGroup())) {
                            String[] groups = request.getGroup().split(",");
                            groupMapping = new int[groups.length];
                            measureMapping = new int[1];
                            measureMapping[0] = srcRowMeta.getFieldIndex(DimConstant.MEASURE_KEY);

                            for (int i = 0; i < groups.length; i++) {
                                groupMapping[i] = srcRowMeta.getFieldIndex(groups[i].trim());
                            }
                            pagerDataSet = new PagerDataSet(srcRowMeta, groups, new String[]{DimConstant.MEASURE_KEY});
                        } else {
                            pagerDataSet = new PagerDataSet(srcRowMeta);
                        }
                        try {
                            // The pager is attached to the reader before it is filled, so the
                            // reader and the cache entry refer to the same object that receives
                            // the rows.
                            reader.setPagerDataSet(pagerDataSet);
                            long t = System.currentTimeMillis();
                            // Computed once and passed to every per-row add call, rather than
                            // checked again on each row.
                            boolean emptyFilter = CollectionUtils.isEmpty(request.getFilters());
                            if (null != groupMapping) {
                                Row row;
                                while (reader.getReader().next()) {
                                    row = reader.getReader().getRow();
                                    // In count-only mode rows are counted without building value
                                    // arrays, and the pager stays empty.
                                    if (request.isCountOnly()) {
                                        count++;
                                    } else {
                                        // Values are copied by column name, so the array always
                                        // has srcRowMeta's width and order. A source field that
                                        // the cube row does not contain is left null.
                                        Object[] values = new Object[srcRowMeta.getFieldCount()];
                                        for (int i = 0; i < srcRowMeta.getFieldCount(); i++) {
                                            int colIndex = row.getColIndex(srcRowMeta.getFieldName(i));
                                            if (colIndex >= 0) {
                                                values[i] = row.getValue(colIndex);
                                            } else {
                                                values[i] = null;
                                            }
                                        }
                                        // Each row is passed with the group and measure column
                                        // indexes, so the pager groups rows as they arrive. This
                                        // branch starts no consumer, so no producer/consumer
                                        // shutdown is needed after the loop.
                                        pagerDataSet.addAndGroup(values, request.getFilters(), emptyFilter, groupMapping, measureMapping);

                                    }
                                }
                                // Count-only reports the raw row count. Otherwise the total is the
                                // pager's own total after grouping.
                                if (request.isCountOnly()) {
                                    reader.setTotal(count);
                                } else {
                                    reader.setTotal(pagerDataSet.getTotal());
                                }
                            } else {
                                Row row;
                                while (reader.getReader().next()) {
                                    row = reader.getReader().getRow();
                                    if (request.isCountOnly()) {
                                        count++;
                                    } else {
                                        Object[] values = new Object[srcRowMeta.getFieldCount()];
                                        for (int i = 0; i < srcRowMeta.getFieldCount(); i++) {
                                            int colIndex = row.getColIndex(srcRowMeta.getFieldName(i));
                                            if (colIndex >= 0) {
                                                values[i] = row.getValue(colIndex);
                                            } else {
                                                values[i] = null;
                                            }
                                        }
                                        // The non-group branch feeds rows through the pager's
                                        // producer side. The consumer is started once, after the
                                        // first row has been added, so when no rows arrive the
                                        // consumer is never started.
                                        pagerDataSet.add(values, request.getFilters(), emptyFilter);
                                        if (!pagerDataSet.isConsumerStarted()) {
                                            pagerDataSet.consumer();
                                        }
                                    }
                                }
                                if (request.isCountOnly()) {
                                    reader.setTotal(count);
                                } else {
                                    // A true result is treated as a timeout and raised as
                                    // DBQ_1002. The same 600 limit is used for the consumer wait
                                    // below.
                                    if (pagerDataSet.producerAwaitTermination(600)) {
                                        throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Producer await timeout error.");
                                    }
                                    // The producer timing is logged only when more than 100 rows
                                    // were collected.
                                    if (pagerDataSet.getTotal() > 100) {
                                        log.info("=========producer use time[" + (System.currentTimeMillis() - t) + "][" + pagerDataSet.getTotal() + "]==========");
                                    }
                                    // The producer is stopped only after its termination wait, and
                                    // the consumer is awaited after that. The total read below
                                    // therefore covers every row the consumer handled.
                                    pagerDataSet.producerStop();
                                    if (pagerDataSet.consumerAwait(600)) {
                                        throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Consumer await timeout error.");
                                    }
                                    reader.setTotal(pagerDataSet.getTotal());
                                }
                            }
                        } catch (Exception e) {
                            // The producer is stopped before the error is rethrown as DBQ_1002
                            // with the original cause.
                            pagerDataSet.producerStop();
                            log.error(e.getMessage(), e);
                            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
                        }
                    }
                    // Count-only returns an empty row list. The count travels on the cached
                    // reader's total, not in the rows.
                    if (request.isCountOnly()) {
                        return new BizResultDataSet(rows, rowMeta);
                    }
                    // Only the requested page is sliced from the cached pager and shaped by the
                    // output rowMeta. Fetching another page for the same session repeats just this
                    // step.
                    return new BizResultDataSet(reader.getPagerDataSet().getDataByPage(request.getPager().getCurrPage(), request.getPager().getPageSize(), rowMeta), rowMeta);
                }
            } else {
                return new BizResultDataSet(rows, rowMeta);
            }
        } catch (Exception e) {
            // Every failure, including an EpbsDBException thrown above, is logged and wrapped
            // again as DBQ_1002 with the original as its cause.
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        }
    }

    /**
     * Runs the same request through the remote epm/epdm MDDQueryService.queryWithR2C call, which
     * returns a DataSet, so no cube connection is opened here. Non-stream results are cached per
     * session, and the first page request drains the DataSet into a pager through
     * buildPDSFromDateSet.
     */
    public static BizResultDataSet queryMDDWithExt(Cache<String, BizModelQueryResultReader> sessionCache, BizDataModelRequest request, BizModelBean bizModel, boolean isStream) {
        if (CollectionUtils.isEmpty(request.getSelects())) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, ResManager.loadKDString("请设置查询字段列表。", "BizModelQueryServiceHelper_2", "epm-epbs-business", new Object[0]));
        }
        BizModelQueryResultReader reader = null;
        // Uses the no-argument buildRowMeta, while queryMDDWithoutExt calls buildRowMeta(true).
        RowMeta rowMeta = request.buildRowMeta();
        if (rowMeta == null) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Build RowMeta Error.");
        }
        try {
            if (!isStream) {
                reader = sessionCache.getIfPresent(request.getSession());
            }
            if (null == reader) {
                Long modelId = request.getModelId();
                Long bizModelId = request.getBizModelId();
                QFilterUtil.mddLikeQFilters(request.getFilters(), bizModel, true);
                MDDQueryParam param = buildConfig(request, bizModel);
                // Sends the model id, business model id and the built MDDQueryParam. A response
                // without data is turned into DBQ_1002 carrying the service's own message.
                EPDMDataResponse<DataSet> response = (EPDMDataResponse<DataSet>) DispatchServiceHelper.invokeBizService("epm", "epdm", "MDDQueryService", "queryWithR2C", new Object[]{modelId, bizModelId, param});
                if (null == response.getData()) {
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, response.getMessage());
                }
                // The reader wraps only the DataSet and holds no connection, so no Close is needed
                // on any path of this method.
                reader = new BizModelQueryResultReader(response.getData());
                if (!isStream) {
                    sessionCache.put(request.getSession(), reader);
                }
            }
            if (null != reader.getDataSet()) {
                if (isStream) {
                    // Streaming returns the raw DataSet with a null row meta and no paging or
                    // filtering here.
                    return new BizResultDataSet(reader.getDataSet(), null);
                }
                if (null == reader.getPagerDataSet()) {
                    // Filled only once per cached reader, because buildPDSFromDateSet consumes the
                    // DataSet. Later pages for the session reuse the pager that it attached.
                    buildPDSFromDateSet(reader, rowMeta, request);
                }
                if (request.isCountOnly()) {
                    // Count-only returns no rows. The count is kept on the reader's total.
                    return new BizResultDataSet(new ArrayList<>(1), rowMeta);
                } else {
                    return new BizResultDataSet(reader.getPagerDataSet().getDataByPage(request.getPager().getCurrPage(), request.getPager().getPageSize()), rowMeta);
                }
            } else {
                // A reader without a DataSet yields an empty result that keeps the requested row
                // meta.
                return new BizResultDataSet(new ArrayList<>(), rowMeta);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        }
    }

    /**
     * Drains the reader's DataSet into a new PagerDataSet attached to the reader and stores the
     * total on the reader. Per-row filtering uses request.getHaving(), not the where filters.
     * Values are read by each rowMeta field alias, so the aliases must match the DataSet's column
     * names. In count-only mode rows are counted and never added.
     */
    public static void buildPDSFromDateSet(BizModelQueryResultReader reader, RowMeta rowMeta, BizDataModelRequest request) throws InterruptedException, IOException {
        PagerDataSet pagerDataSet = new PagerDataSet(rowMeta);
        try {
            reader.setPagerDataSet(pagerDataSet);
            long t = System.currentTimeMillis();
            int total = 0;
            boolean emptyFilter = CollectionUtils.isEmpty(request.getHaving());
            while (reader.getDataSet().hasNext()) {
                kd.bos.algo.Row row = reader.getDataSet().next();
                if (request.isCountOnly()) {
                    total++;
                } else {
                    Object[] values = new Object[rowMeta.getFieldCount()];
                    for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                        values[i] = row.get(rowMeta.getFieldAlias(i));
                    }
                    // Set before every add, so the dump size is 0 for each row passed to the
                    // pager.
                    pagerDataSet.setDumpSize(0L);
                    pagerDataSet.add(values, request.getHaving(), emptyFilter);
                    if (!pagerDataSet.isConsumerStarted()) {
                        pagerDataSet.consumer();
                    }
                }
            }
            // The producer wait, stop and consumer wait run even in count-only mode, where no
            // consumer was started. Either wait returning true is raised as a timeout.
            if (pagerDataSet.producerAwaitTermination(600)) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Producer await timeout error.");
            }
            log.info("=========producer use time[" + (System.currentTimeMillis() - t) + "][" + pagerDataSet.getTotal() + "]==========");

            pagerDataSet.producerStop();
            if (pagerDataSet.consumerAwait(600)) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Consumer await timeout error.");
            }
            // In count-only mode the pager received no rows, so its total is replaced by the
            // counted rows before being copied to the reader.
            if (request.isCountOnly()) {
                pagerDataSet.setTotal(total);
            }
            reader.setTotal(pagerDataSet.getTotal());
            // Called only after the total has been recorded on the reader.
            pagerDataSet.closeAllDump();
        } catch (Exception e) {
            // On any failure the producer is stopped, and the error is logged and wrapped as
            // DBQ_1002.
            pagerDataSet.producerStop();
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        }
    }

    /**
     * Queries the cube directly, reads the result into a SegmentationStoreTable through a
     * QueueWorker, and pages the table's output rows. The connection and the store table are
     * released in finally unless the reader has been cached. The metric dimension can be spread
     * into one column per metric number.
     */
    public static BizResultDataSet queryMDDWithExtNoAlgoX(Cache<String, BizModelQueryResultReader> sessionCache, BizDataModelRequest request, BizModelBean bizModel, boolean isStream) {
        if (CollectionUtils.isEmpty(request.getSelects())) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, ResManager.loadKDString("请设置查询字段列表。", "BizModelQueryServiceHelper_2", "epm-epbs-business", new Object[0]));
        }
        RowMeta rowMeta = request.buildRowMeta();

        // When metric numbers are given and the metric dimension is not "Metric", the output drops
        // the metric dimension column and appends one string column per number. For example,
        // fields [org, acct, value] with dimension "acct" and numbers [m1, m2] become [org, value,
        // m1, m2].
        if (!request.getDIM_METRIC_NUMBERS().isEmpty() && (!"Metric".equals(request.getDIM_METRIC()))) {
            List<Field> fields = new ArrayList<>(8);
            int i = 0;
            for (Field f : rowMeta.getFields()) {
                if (!request.getDIM_METRIC().equals(f.getName())) {
                    fields.add(f);
                }
            }
            for (String dim : request.getDIM_METRIC_NUMBERS()) {
                fields.add(new Field(dim, DataType.StringType));
            }
            rowMeta = new RowMeta(fields.toArray(new Field[0]));
        }


        if (rowMeta == null) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Build RowMeta Error.");
        }
        OlapConnection conn = null;
        SegmentationStoreTable storeTable = null;
        try {
            BizModelQueryResultReader reader = null;
            if (!isStream) {
                reader = sessionCache.getIfPresent(request.getSession());
            }
            long t = System.currentTimeMillis();
            // The query also runs again when a cached reader has no pager. This happens after an
            // earlier call returned an empty result, because that path caches the reader without
            // attaching a pager.
            if (null == reader || null == reader.getPagerDataSet()) {
                QFilterUtil.mddLikeQFilters(request.getFilters(), bizModel, true);
                MDDQueryParam param = buildConfig(request, bizModel);
                conn = getOlapConnection(bizModel.getCube(), request.getModelId());

                boolean withoutExt = false;
                // Uses request.getBizModel() rather than the bizModel parameter for the
                // multi-model check. In this mode the "Metric" column is removed from the cube row
                // meta, and the measure set becomes the model measures, or MEASURE_KEY when there
                // are none, plus every metric number.
                if (!"Metric".equals(request.getDIM_METRIC()) && !request.getDIM_METRIC_NUMBERS().isEmpty() && request.getBizModel().isMultiAndNotExtModel()) {
                    withoutExt = true;
                    List<Field> fields = new ArrayList<>(param.getCubeRowMeta().getFieldCount());
                    for (Field f : param.getCubeRowMeta().getFields()) {
                        if (!"Metric".equals(f.getName())) {
                            fields.add(f);
                        }
                    }
                    param.setCubeRowMeta(new RowMeta(fields.toArray(new Field[0])));
                    Set<String> measures = new HashSet<>(param.getMeasures());
                    if (measures.isEmpty()) {
                        measures.add(DimConstant.MEASURE_KEY);
                    }
                    measures.addAll(request.getDIM_METRIC_NUMBERS());
                    storeTable = new SegmentationStoreTable(request.getSelects(), param.getCubeRowMeta(), param.getDims(), measures, request.getGroup());
                    // Filters on the metric dimension property are left out of the store table's
                    // filters. All other request filters are kept in their original order.
                    List<QFilter> filters = new ArrayList<>(request.getFilters().size());
                    for (QFilter f : request.getFilters()) {
                        if (!request.getDIM_METRIC().equals(f.getProperty())) {
                            filters.add(f);
                        }
                    }
                    storeTable.setFilters(filters);
                } else {
                    storeTable = new SegmentationStoreTable(request.getSelects(), param.getCubeRowMeta(),
                            param.getDims(), new HashSet<>(param.getMeasures()), request.getGroup());
                    storeTable.setFilters(request.getFilters());
                }
                storeTable.setMddx(param.isMddx());
                // withoutExt is true only in the metric-number branch above, while
                // queryMDDWithoutExt always passes true here.
                final SQLBuilder sql = BizModelQueryServiceHelper.buildSql(bizModel.getCube(), request.getTop(), withoutExt, param);
                MDResultSetReader mdResultSetReader = OlapServiceHelper.queryDataReader(sql, sql.getCubecatalog(), conn);
                log.info("=========Olap Connection use time[" + (System.currentTimeMillis() - t) + "]==========");
                reader = new BizModelQueryResultReader(conn, mdResultSetReader);
                // Once the reader is cached it owns the connection, so conn is set to null to keep
                // finally from closing it. Stream requests keep conn, so finally closes it after
                // the store table has read the data.
                if (!isStream) {
                    sessionCache.put(request.getSession(), reader);
                    conn = null;
                }
            }
            if (null == reader.getPagerDataSet()) {
                // storeTable exists only when the query block above ran in this call, and any
                // reader reaching this point without a pager went through that block.
                if (null == storeTable) {
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Empty SegmentationStoreTable Error.");
                }
                try {
                    MDResultSetReader mdResultSetReader = reader.getReader();
                    long t2 = System.currentTimeMillis();
                    QueueWorker worker = new QueueWorker(mdResultSetReader, storeTable, request.getDIM_METRIC());
                    // run() is called on this thread, so all cube rows are in the store table
                    // before gets reads them.
                    worker.run();
                    log.info("=========StoreTable add use time[" + (System.currentTimeMillis() - t2) + "]==========");
                    t2 = System.currentTimeMillis();
                    List<Object[]> data = storeTable.gets(rowMeta);
                    log.info("=========StoreTable gets use time[" + (System.currentTimeMillis() - t2) + "]==========");
                    if (CollectionUtils.isNotEmpty(data)) {
                        // Count-only takes the total from the number of output rows and returns no
                        // rows. No pager is attached, so the next request for the session queries
                        // again.
                        if (request.isCountOnly()) {
                            reader.setTotal(data.size());
                            return new BizResultDataSet(new ArrayList<>(1), rowMeta);
                        } else {
                            PagerDataSet pagerDataSet = new PagerDataSet(rowMeta);
                            try {
                                t2 = System.currentTimeMillis();
                                pagerDataSet.setDumpSize(0L);
                                reader.setPagerDataSet(pagerDataSet);
                                // Without having filters, rows are added directly and no consumer
                                // is started, so the await and stop sequence is skipped.
                                if (CollectionUtils.isEmpty(request.getHaving())) {
                                    for (Object[] values : data) {
                                        pagerDataSet.add(values);
                                    }
                                } else {
                                    boolean emptyFilter = CollectionUtils.isEmpty(request.getHaving());
                                    for (Object[] values : data) {
                                        pagerDataSet.add(values, request.getHaving(), emptyFilter);
                                        if (!pagerDataSet.isConsumerStarted()) {
                                            pagerDataSet.consumer();
                                        }
                                    }
                                    if (pagerDataSet.producerAwaitTermination(600)) {
                                        throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Producer await timeout error.");
                                    }
                                    // This timing runs from t, the start of the whole call, not
                                    // from t2.
                                    log.info("=========producer use time[" + (System.currentTimeMillis() - t) + "][" + pagerDataSet.getTotal() + "]==========");

                                    pagerDataSet.producerStop();
                                    if (pagerDataSet.consumerAwait(600)) {
                                        throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Consumer await timeout error.");
                                    }
                                }
                                reader.setTotal(pagerDataSet.getTotal());
                                // The total is copied to the reader before the dumps are closed,
                                // and the requested page is sliced afterwards.
                                pagerDataSet.closeAllDump();
                                log.info("=========PagerDataSet add use time[" + (System.currentTimeMillis() - t2) + "]==========");
                            } catch (Exception e) {
                                pagerDataSet.producerStop();
                                log.error(e.getMessage(), e);
                                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
                            }
                            log.info("==================queryMDDWithExtNoAlgoX use time [" + (System.currentTimeMillis() - t) + "]====================");
                            List<Object[]> dataPage = reader.getPagerDataSet().getDataByPage(request.getPager().getCurrPage(), request.getPager().getPageSize());
                            return new BizResultDataSet(dataPage, rowMeta);
                        }
                    }
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, ex.getMessage(), ex);
                } finally {
                    // Closed here once the table has been read or has failed, and set to null so
                    // the outer finally does not close it a second time.
                    storeTable.close();
                    storeTable = null;
                }
                // No output rows gives an empty result. The cached reader keeps no pager, so the
                // session's next request queries the cube again.
                return new BizResultDataSet(new ArrayList<>(), rowMeta);
            } else {
                // A cached pager serves the page directly, without touching the cube or a store
                // table.
                log.info("==================queryMDDWithExtNoAlgoX use time [" + (System.currentTimeMillis() - t) + "]====================");
                return new BizResultDataSet(reader.getPagerDataSet().getDataByPage(request.getPager().getCurrPage(), request.getPager().getPageSize()), rowMeta);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        } finally {
            // Releases whatever this call still owns: a store table that was never read, and a
            // connection that was not handed to a cached reader.
            if (null != storeTable) {
                storeTable.close();
            }
            if (null != conn) {
                conn.Close();
            }
        }
    }

    /**
     * Walks a QFilter and its nested filters, adding measure comparison expressions to
     * measureFilter and dimension member numbers to dimFilters, both keyed by property. A property
     * that is empty or unknown to the model returns before its nests are visited. isAnd picks the
     * join operator for measure expressions, and child makes addDimFilter expand members to their
     * descendants.
     */
    public static void buildMDDFilter(QFilter filter, BizModelBean bizModel, Map<String, List<String>> dimFilters,
                                      Map<String, String> measureFilter,
                                      boolean child, boolean isAnd) {
        String property = filter.getProperty();
        BizModelFieldBean fieldBean = getBizModelFieldBean(bizModel, property);
        if (null == fieldBean) {
            return;
        }
        // A metric comparison is appended only to an existing entry for the property, joined with
        // && or ||. For example, an entry "property>0" and a "<" filter on 100 with isAnd give
        // "property>0 && property<100". Other operators on metrics add nothing.
        if (fieldBean.isMetric()) {
            String member = DataSetRowUtil.s(filter.getValue());
            switch (filter.getCP()) {
                case "=":
                case ">":
                case "<":
                case ">=":
                case "<=":
                    if (measureFilter.containsKey(property)) {
                        if (isAnd) {
                            measureFilter.put(property, measureFilter.get(property) + " && property" + filter.getCP() + member);
                        } else {
                            measureFilter.put(property, measureFilter.get(property) + " || property" + filter.getCP() + member);
                        }
                    }
                    break;
            }
            // Nested filters are visited with their own isAnd flag and the same child flag, with
            // both maps shared.
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            if (CollectionUtils.isNotEmpty(nests)) {
                for (QFilter.QFilterNest nest : nests) {
                    buildMDDFilter(nest.getFilter(), bizModel, dimFilters, measureFilter, child, nest.isAnd());
                }
            }
        } else {
            switch (filter.getCP()) {
                case "=":
                    // For normal dimensions a null value becomes the string "NULL" before the
                    // member lookup. Other dimension types pass the raw value on.
                    if (fieldBean.getMdDimType() == MDDimTypeEnum.NORMAL) {
                        String member = (filter.getValue() == null ? "NULL" : String.valueOf(filter.getValue()));
                        addDimFilter(fieldBean, member, dimFilters, property, child);
                    } else {
                        addDimFilter(fieldBean, filter.getValue(), dimFilters, property, child);
                    }
                    break;
                case "is null":
                    // "is null" is turned into a "NULL" member only for EXDEND dimensions and is
                    // ignored for every other type.
                    if (fieldBean.getMdDimType() == MDDimTypeEnum.EXDEND) {
                        addDimFilter(fieldBean, "NULL", dimFilters, property, child);
                    }
                    break;
                case "in":
                    Object value = filter.getValue();
                    // Each element of a collection is converted by the field's database type. Null
                    // elements become "NULL", VARCHAR values use toString, and a DATETIME value
                    // that neither is a Date nor parses through D.toDate also becomes "NULL".
                    if (value instanceof Collection) {
                        Collection<Object> members = (Collection<Object>) value;
                        for (Object obj : members) {
                            if (null == obj) {
                                addDimFilter(fieldBean, "NULL", dimFilters, property, child);
                            } else {
                                if (fieldBean.getDataType().getDbFieldDateTypeEnum() == DbFieldDateTypeEnum.VARCHAR) {
                                    addDimFilter(fieldBean, obj.toString(), dimFilters, property, child);
                                } else if (fieldBean.getDataType().getDbFieldDateTypeEnum() == DbFieldDateTypeEnum.DATETIME) {
                                    Date date;
                                    if (obj instanceof Date) {
                                        date = (Date) obj;
                                    } else {
                                        date = D.toDate(obj.toString());
                                    }
                                    if (null == date) {
                                        addDimFilter(fieldBean, "NULL", dimFilters, property, child);
                                    } else {
                                        addDimFilter(fieldBean, date, dimFilters, property, child);
                                    }
                                } else {
                                    addDimFilter(fieldBean, obj, dimFilters, property, child);
                                }
                            }
                        }
                    } else if (value != null && value.getClass().isArray()) {
                        // An array value is cast to String[] and each element is added as it is.
                        // Operators other than "=", "is null" and "in" add no dimension member.
                        String[] members = (String[]) value;
                        for (String s : members) {
                            addDimFilter(fieldBean, s, dimFilters, property, child);
                        }
                    }
                    break;
            }

            List<QFilter.QFilterNest> nests = filter.getNests(true);
            if (CollectionUtils.isNotEmpty(nests)) {
                for (QFilter.QFilterNest nest : nests) {
                    buildMDDFilter(nest.getFilter(), bizModel, dimFilters, measureFilter, child, nest.isAnd());
                }
            }
        }

    }

    /**
     * Appends member numbers for a property, creating the list first. For normal dimensions the
     * member is looked up. A found member adds itself, or with child set every member returned by
     * getMembers(RangeEnum.ALL). If no member is found, the value is added as given. Date-typed
     * fields go through setDateDimFilter, so their entries use one format.
     */
    private static void addDimFilter(BizModelFieldBean fieldBean, Object member, Map<String, List<String>> dimFilters,
                                     String property, boolean child) {
        if (!dimFilters.containsKey(property)) {
            dimFilters.put(property, new ArrayList<>(8));
        }
        MemberBean memberBean = null;
        String sMember = DataSetRowUtil.s(member);
        if (fieldBean.getMdDimType() == MDDimTypeEnum.NORMAL) {
            memberBean = getMemberBean(fieldBean, sMember);
        }
        if (null == memberBean) {
            if (fieldBean.getDataType().isDate()) {
                setDateDimFilter(dimFilters, property, member);
            } else {
                dimFilters.get(property).add(sMember);
            }
        } else {
            if (child) {
                List<MemberBean> memberBeans = memberBean.getMembers(RangeEnum.ALL);
                for (MemberBean mem : memberBeans) {
                    if (fieldBean.getDataType().isDate()) {
                        setDateDimFilter(dimFilters, property, mem.getNumber());
                    } else {
                        dimFilters.get(property).add(mem.getNumber());
                    }
                }
            } else {
                dimFilters.get(property).add(sMember);
            }
        }
    }

    /**
     * Accepts a Date as it is. Otherwise it parses the string with toNormalDate and falls back to
     * D.toDate. A value that neither parser accepts becomes "NULL". The list for the property must
     * already exist, which addDimFilter ensures.
     */
    private static void setDateDimFilter(Map<String, List<String>> dimFilters, String property, Object member) {
        Date date;
        if (member instanceof Date) {
            date = (Date) member;
        } else {
            String sDate = DataSetRowUtil.s(member);
            date = DataSetRowUtil.toNormalDate(sDate);
            if (null == date) {
                date = D.toDate(sDate);
            }
        }
        if (null == date) {
            dimFilters.get(property).add("NULL");
        } else {
            // The pattern uses hyphens between hour, minute and second, so the time part differs
            // from the usual colon form.
            dimFilters.get(property).add(D.format(date, "yyyy-MM-dd'T'HH-mm-ss"));
        }
    }

    private static MemberBean getMemberBean(BizModelFieldBean fieldBean, String member) {
        // A failed lookup is logged as a warning and yields null, so addDimFilter falls back to
        // the raw value.
        try {
            return fieldBean.getMember(member);
        } catch (Exception e) {
            log.warn("[" + member + "]" + e.getMessage());
        }
        return null;
    }

    /**
     * Builds the cube query parameters. Enabled model fields are split into dimensions and
     * measures and given typed columns. Unless the model is mddx a "Metric" column is added.
     * Request filters are converted into member lists and measure expressions, and the group list,
     * the mdd config and the where filters are copied over.
     */
    public static MDDQueryParam buildConfig(BizDataModelRequest request, BizModelBean bizModel) {
        Set<String> dims = new HashSet<>(8);
        List<String> measures = new ArrayList<>(8);
        Map<String, String> measureFilter = new HashMap<>(8);
        Map<String, List<String>> dimFilters = new HashMap<>(8);
        List<String> group = new ArrayList<>(8);

        // Group names are split on commas without trimming, so "org, period" yields " period" with
        // a leading space.
        if (StringUtils.isNotEmpty(request.getGroup())) {
            group = new ArrayList<>(8);
            group.addAll(Arrays.asList(request.getGroup().split(",")));
        }
        MDDQueryParam cfg = new MDDQueryParam();
        cfg.setSelects(request.getSelects());
        // A missing or empty model dimension map leaves the cube row meta unset, while dims and
        // measures stay empty.
        if (null != bizModel && null != bizModel.getBizModelDimMap() && !bizModel.getBizModelDimMap().isEmpty()) {
            Map<String, Field> fields = new HashMap<>(8);
            for (Map.Entry<String, IBizModelDim> entry : bizModel.getBizModelDimMap().entrySet()) {
                BizModelFieldBean fieldBean = (BizModelFieldBean) entry.getValue();
                if (fieldBean.getEnable()) {
                    if (fieldBean.isMetric()) {
                        measures.add(entry.getKey());
                    } else {
                        dims.add(entry.getKey());
                    }
                    fields.put(entry.getKey(), buildField(fieldBean, entry.getKey(), entry.getKey()));
                }
            }
            // For extended multi-models the extra column is keyed "Metric". Otherwise it is keyed
            // MEASURE_KEY but the field is still named "Metric". Because fields is a HashMap, the
            // order of the row meta columns follows hash order, not model order.
            if (!bizModel.isMddx()) {
                if (bizModel.isExtMultiModel()) {
                    fields.put("Metric", new Field("Metric", DataType.StringType));
                } else {
                    fields.put(DimConstant.MEASURE_KEY, new Field("Metric", DataType.StringType));
                }
            }
            cfg.setCubeRowMeta(new RowMeta(fields.values().toArray(new Field[0])));
        }
        if (CollectionUtils.isNotEmpty(request.getFilters())) {
            for (QFilter filter : request.getFilters()) {
                // Each top-level request filter is treated as joined with AND. The child-expansion
                // flag comes from the request.
                buildMDDFilter(filter, bizModel, dimFilters, measureFilter, request.isFilterWithChild(), true);
            }
        }
        cfg.setDims(dims);
        cfg.setMeasures(measures);
        cfg.setMeasureFilter(measureFilter);
        cfg.setFilters(dimFilters);
        cfg.setGroup(group);
        cfg.setMddCfg(request.getMddCfg());
        cfg.where(request.getFilters());
        // A null model counts as not mddx.
        cfg.setMddx(null != bizModel ? bizModel.isMddx() : false);
        return cfg;
    }

    public static Field buildField(BizModelFieldBean fieldBean, String name, String alias) {
        // Maps the field's database type to the algo DataType and uses the given name and alias.
        // Any type not listed returns null.
        switch (fieldBean.getDataType().getDbFieldDateTypeEnum()) {
            case LONG:
                return new Field(name, alias, DataType.LongType, false);
            case INTEGER:
                return new Field(name, alias, DataType.IntegerType, false);
            case DATETIME:
                return new Field(name, alias, DataType.DateType, false);
            case DECIMAL:
            case BIGDECIMAL:
                return new Field(name, alias, DataType.BigDecimalType, false);
            case BOOLEAN:
                return new Field(name, alias, DataType.BooleanType, false);
            case VARCHAR:
            case TEXT:
                return new Field(name, alias, DataType.StringType, false);
        }
        return null;
    }

    private static BizModelFieldBean getBizModelFieldBean(BizModelBean bizModel, String property) {
        // An empty property or a failed model lookup returns null, and the lookup error is logged,
        // so buildMDDFilter skips that filter and its nests.
        if (StringUtils.isEmpty(property)) {
            return null;
        }
        try {
            return (BizModelFieldBean) bizModel.getBizModelDim(property);
        } catch (Exception e) {
            log.error("[" + property + "]" + e.getMessage(), e);
        }
        return null;
    }


}

/*
 * Serves business-model data queries by routing each request, by its type and its model's kind, to
 * table, relational, multidimensional or union query helpers, and packs the rows into a paged
 * response. All paths share one static cache of result readers keyed by session: a first-page
 * request can evict its session's reader before querying, the pager total is read back from the
 * cached reader afterwards, and close() or hasData() evict it when done. The batch methods run one
 * query per distinct session on a shared thread pool, wait on a latch for up to twenty minutes,
 * and copy rows out of each result. buildSql turns an MDDQueryParam into an SQLBuilder, and
 * errorCode maps exceptions onto a response's code and message.
 */
package kd.epm.epbs.business.mservice.helper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizCubeRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.BizUnionJsonRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class BizModelQueryServiceHelper {

    private final static Log log = LogFactory.getLog(BizModelQueryServiceHelper.class);

    /**
     * Shared with the RDS, MDD and union helpers, which store readers in it under the request
     * session. Guava runs the removal listener on invalidate, on replacement of a key and on
     * expiry ten minutes after the write, so each of these closes the evicted reader.
     */
    private final static Cache<String, BizModelQueryResultReader> sessionCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .removalListener(notification -> {
                // Readers are held strongly, so each removal notice carries its reader to close.
                if (null != notification.getValue()) {
                    ((BizModelQueryResultReader) notification.getValue()).close();
                    log.info("====================[" + notification.getKey() + "] Session Closed ========================");
                }
            })
            .build();

    /**
     * Runs a JSON union query with stream set to false. The pager only echoes the request's
     * current page and page size, using the page size as the total, because no cached reader count
     * is read on this path.
     */
    public static BizDataModelResponse queryUnion(BizUnionJsonRequest request) {
        // Starts as 500/ERROR, so any exception in the try block leaves that state unless
        // errorCode overwrites the message or code.
        BizDataModelResponse response = new BizDataModelResponse(500, "ERROR");
        try {
            response.setSession(request.session());
            response.setData(UnionQueryServiceHelper.queryWithJson(sessionCache, request, false));

            EPDMDataResponse.Pager pager = new EPDMDataResponse.Pager();
            pager.setTotal(request.getPager().getPageSize());
            pager.setCurrPage(request.getPager().getCurrPage());
            pager.setPageSize(request.getPager().getPageSize());
            response.setPager(pager);
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        // Runs after the try block, so custom parameters are copied into the response on failure
        // as well as on success.
        if (null != request.getCustomParam()) {
            response.setCustomParam(new HashMap<>(4));
            response.getCustomParam().putAll(request.getCustomParam());
        }
        return response;
    }

    /**
     * Cancelled requests get only handler.before and produce no entry in the result map. Requests
     * with the same session collapse into one entry in params, since the later put replaces the
     * earlier one, so each distinct session is queried once; mapping keeps every caller key
     * pointing at its session.
     */
    public static Map<String, BizDataModelResponse> queryBatch(Map<String, ? extends BizDataModelRequest> requests,
                                                               QueryBatchHandler handler) {
        try {
            Map<String, BizDataModelResponse> responseMap = new HashMap<>(4);
            Map<String, BizDataModelRequest> params = new HashMap<>(4);
            Map<String, String> mapping = new HashMap<>(4);

            for (Map.Entry<String, ? extends BizDataModelRequest> entry : requests.entrySet()) {
                if (entry.getValue().isCancel()) {
                    if (null != handler) {
                        handler.before(entry.getValue());
                    }
                    continue;
                }
                params.put(entry.getValue().session(), entry.getValue());
                mapping.put(entry.getKey(), entry.getValue().getSession());
            }
            // One count per distinct session. Each task counts down in finally, so a task that
            // throws still releases the wait. With no live requests the count is zero and await
            // returns at once, giving an empty map.
            CountDownLatch latch = new CountDownLatch(params.size());
            ConcurrentHashMap<String, BizDataModelResponse> responses = new ConcurrentHashMap<>();
            ConcurrentHashMap<String, Collection<Object[]>> rows = new ConcurrentHashMap<>();
            ThreadPoolService tps = ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_MDDQUERY_POOLS);
            for (Map.Entry<String, BizDataModelRequest> entry : params.entrySet()) {
                // Each task calls query(), which catches its own errors and returns a 500
                // response. Exceptions from the handler callbacks are logged, passed to onError
                // and rethrown inside the pool thread, so they never reach this caller; that
                // session may then have no response and its keys are skipped below.
                tps.execute(() -> {
                    try {
                        if (null != handler) {
                            handler.before(entry.getValue());
                        }
                        BizDataModelResponse dataResponse = BizModelQueryServiceHelper.query(entry.getValue());
                        responses.put(entry.getKey(), dataResponse);
                        rows.put(entry.getKey(), new ArrayList<>());
                        if (null != dataResponse.getData() && CollectionUtils.isNotEmpty(dataResponse.getData().getRows())) {
                            for (Object[] val : dataResponse.getData().getRows()) {
                                // Each row array is cloned into rows so the copies survive when
                                // the source data set is closed while the result is assembled.
                                rows.get(entry.getKey()).add(val.clone());
                            }
                        }
                        if (null != handler) {
                            handler.after(entry.getValue(), dataResponse);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        if(null != handler) {
                            handler.onError(entry.getValue(), e);
                        }
                        throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
                    } finally {
                        latch.countDown();
                    }
                });
            }

            // A timeout throws here, and the outer catch rewraps it, or an interrupt, as DBQ_1002.
            boolean await = latch.await(20, TimeUnit.MINUTES);
            if (!await) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Execute time out.");
            }

            Map<String, Boolean> hasUsed = new HashMap<>(4);
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                BizDataModelResponse response = responses.get(entry.getValue());
                if (null == response || null == response.getData()) {
                    continue;
                }
                // The first key for a session receives the response object itself, with its data
                // swapped for copied rows. Any further key sharing that session gets deepClone of
                // the same, already swapped object. For example, keys A and B on session s1 yield
                // the original and a clone, and HashMap order decides which key gets which.
                if (hasUsed.containsKey(entry.getValue())) {
                    responseMap.put(entry.getKey(), response.deepClone());
                } else {
                    RowMeta rowMeta = response.getData().getRowMeta();
                    // The live data set is closed and replaced by a BizResultDataSet over the
                    // copied rows and the original row meta.
                    response.getData().close();
                    response.setData(new BizResultDataSet(rows.get(response.getSession()), rowMeta));
                    responseMap.put(entry.getKey(), response);
                    hasUsed.put(entry.getValue(), true);
                }
            }
            return responseMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        }
    }

    /**
     * Like queryBatch, but every result lands in one combined data set, as a segment for each
     * caller key mapped to the session. mapping here is session to a list of keys, so duplicate
     * sessions keep all their keys.
     */
    public static BizDataModelResponse queryMapDataSet(Map<String, ? extends BizDataModelRequest> requests,
                                                       QueryBatchHandler handler) {
        try {
            Map<String, BizDataModelRequest> params = new HashMap<>(4);
            Map<String, List<String>> mapping = new HashMap<>(4);
            for (Map.Entry<String, ? extends BizDataModelRequest> entry : requests.entrySet()) {
                if (entry.getValue().isCancel()) {
                    if (null != handler) {
                        handler.before(entry.getValue());
                    }
                    continue;
                }
                params.put(entry.getValue().session(), entry.getValue());
                if (!mapping.containsKey(entry.getValue().getSession())) {
                    mapping.put(entry.getValue().getSession(), new ArrayList<>(4));
                }
                mapping.get(entry.getValue().getSession()).add(entry.getKey());
            }

            // The combined response is created as 200/OK and never changed. A failed sub-query
            // shows only as a missing segment and through handler.onError.
            BizDataModelResponse response = new BizDataModelResponse(200, "OK");
            response.setData(new BizResultDataSet());
            CountDownLatch latch = new CountDownLatch(params.size());
            ThreadPoolService tps = ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_MDDQUERY_POOLS);
            for (Map.Entry<String, BizDataModelRequest> entry : params.entrySet()) {
                tps.execute(() -> {
                    try {
                        if (null != handler) {
                            handler.before(entry.getValue());
                        }
                        BizDataModelResponse res = BizModelQueryServiceHelper.query(entry.getValue());
                        // Only non-empty results become segments. The cloned list is passed as the
                        // same object to every key of the session, so those segments share one
                        // list.
                        if (null != res.getData() && CollectionUtils.isNotEmpty(res.getData().getRows())) {
                            List<String> keys = mapping.get(res.getSession());
                            if (null != keys) {
                                List<Object[]> values = new ArrayList<>(16);
                                for (Object[] val : res.getData().getRows()) {
                                    values.add(val.clone());
                                }
                                for (String key : keys) {
                                    // Called concurrently from pool threads on one shared
                                    // BizResultDataSet.
                                    response.getData().putSegment(key, res.getData().getRowMeta(), values);
                                }
                            }
                        }
                        if (null != handler) {
                            handler.after(entry.getValue(), res);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        if(null != handler) {
                            handler.onError(entry.getValue(), e);
                        }
                        throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
                    } finally {
                        latch.countDown();
                    }
                });
            }

            boolean await = latch.await(20, TimeUnit.MINUTES);
            if (!await) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Execute time out.");
            }

            return response;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        }
    }

    /**
     * Table requests go straight to the RDS table query without validation. Other requests are
     * validated first, then dispatched through queryData. session() is called before
     * clearCacheForFirstPage so the eviction targets the session this query will use.
     */
    public static BizDataModelResponse query(BizDataModelRequest request) {
        BizDataModelResponse response = new BizDataModelResponse(500, "ERROR");
        try {
            if (request instanceof BizTableRequest) {
                response.setSession(request.session());
                clearCacheForFirstPage(request);
                response.setData(RDSQueryServiceHelper.queryTable(sessionCache, (BizTableRequest) request, false));
            } else {
                validityRequest(request);
                response.setSession(request.session());
                clearCacheForFirstPage(request);
                response.setData(queryData(request, false));
            }

            // Read after the query, so the reader the helper just cached supplies the row total.
            // If none is cached, total keeps the Pager's default.
            BizModelQueryResultReader reader = sessionCache.getIfPresent(request.getSession());

            EPDMDataResponse.Pager pager = new EPDMDataResponse.Pager();
            if (null != reader) {
                pager.setTotal(reader.getTotal());
            }
            pager.setCurrPage(request.getPager().getCurrPage());
            pager.setPageSize(request.getPager().getPageSize());
            // Both values are converted to double so the division is not truncated: total 45 with
            // page size 20 gives 2.25, rounded up to 3 pages. A zero page size yields Infinity or
            // NaN, which the int cast turns into Integer.MAX_VALUE or 0.
            pager.setMaxPage((int) Math.ceil(Double.parseDouble(pager.getTotal() + "")
                    / Double.parseDouble(pager.getPageSize() + "")));
            response.setPager(pager);
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        if (null != request.getCustomParam()) {
            response.setCustomParam(new HashMap<>(4));
            response.getCustomParam().putAll(request.getCustomParam());
        }
        return response;
    }

    /**
     * Same dispatch as query() but with stream set to true. The pager total is just the page size
     * and no max page is computed.
     */
    public static BizDataModelResponse queryStream(BizDataModelRequest request) {
        BizDataModelResponse response = new BizDataModelResponse(500, "ERROR");
        try {
            if (request instanceof BizTableRequest) {
                response.setSession(request.session());
                clearCacheForFirstPage(request);
                response.setData(RDSQueryServiceHelper.queryTable(sessionCache, (BizTableRequest) request, true));
            } else {
                validityRequest(request);
                response.setSession(request.session());
                clearCacheForFirstPage(request);
                response.setData(queryData(request, true));
            }
            EPDMDataResponse.Pager pager = new EPDMDataResponse.Pager();
            pager.setTotal(request.getPager().getPageSize());
            pager.setCurrPage(request.getPager().getCurrPage());
            pager.setPageSize(request.getPager().getPageSize());
            response.setPager(pager);
            response.setMessage("OK");
            response.setCode(200);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorCode(e, response);
        }
        if (null != request.getCustomParam()) {
            response.setCustomParam(new HashMap<>(4));
            response.getCustomParam().putAll(request.getCustomParam());
        }
        return response;
    }

    /**
     * Selects every dim. Outside mddx mode the measures are expressed through the Metric
     * dimension: the single MEASURE_KEY measure plus a Metric filter on the requested measures,
     * and Metric is also selected unless withoutExt is set. In mddx mode the measure names are
     * passed directly as measures.
     */
    public static SQLBuilder buildSql(String cubeCatalog, int top, boolean withoutExt,
                                      MDDQueryParam param) {
        Set<String> dims = param.getDims();
        List<String> measureDims = param.getMeasures();
        Map<String, String> measureFilter = param.getMeasureFilter();
        Map<String, List<String>> filters = param.getFilters();
        List<String> group = param.getGroup();
        SQLBuilder sql = new SQLBuilder(cubeCatalog);

        for (String dim : dims) {
            sql.addSelectField(dim);
        }
        if (!withoutExt && !param.isMddx()) {
            sql.addSelectField("Metric");
        }
        sql.setMddx(param.isMddx());
        if (param.isMddx()) {
            sql.addMeasures(measureDims.toArray(new String[0]));
        } else {
            sql.addMeasures(DimConstant.MEASURE_KEY);
        }
        // 维度成员过滤
        if (!withoutExt && !param.isMddx() && null != measureDims && !measureDims.isEmpty()) {
            sql.addFilter("Metric", measureDims.toArray(new String[0]));
        }
        if (null != measureFilter && !measureFilter.isEmpty()) {
            sql.setMeasureFilter(measureFilter);
        }
        if (null != filters && !filters.isEmpty()) {
            filters.forEach((dimName, members) -> sql.mergeOrAddFilter(dimName, new HashSet<>(members)));
        }
        if (group != null && !group.isEmpty()) {
            // Mutates the caller's group list by removing members already selected. Any remainder
            // is merged into the Metric filter outside mddx mode and withoutExt.
            group.removeIf(m -> sql.getSelector().contains(m));
            if (!withoutExt && !param.isMddx()) {
                sql.mergeOrAddFilter("Metric", Sets.newHashSet(group));
            }
        }
        // 最大返回条数
        if (top < 1) {
            // A top below 1, such as 0 or -1, means no caller limit and is capped at 7000000 rows.
            sql.setTop(7000000);
        } else {
            sql.setTop(top);
        }
        // Without an MDD config only includeNull is set, to false. All other flags keep
        // SQLBuilder's own defaults.
        if (null == param.getMddCfg()) {
            sql.setIncludeNull(false);
        } else {
            sql.setIncludeNull(param.getMddCfg().isIncludeNull());
            sql.setExcludeNullData(param.getMddCfg().isExcludeNullData());
            sql.setCancel(param.getMddCfg().isCancel());
            sql.setOnlyNumber(param.getMddCfg().isOnlyNumber());
            sql.setExcludeDynaData(param.getMddCfg().isExcludeDynaData());
            sql.setCheckPar_Son(param.getMddCfg().isCheckPar_Son());
            sql.setIncludeDynamicMemberWhenNullFilter(param.getMddCfg().isIncludeDynamicMemberWhenNullFilter());
            sql.setExcludeNullOrDefault(param.getMddCfg().isExcludeNullOrDefault());
        }
        return sql;
    }

    /**
     * Invalidating fires the cache's removal listener, which closes the session's reader.
     */
    public static void close(String session) {
        sessionCache.invalidate(session);
    }

    /**
     * Requires modelId of at least 1. Cube requests also need a non-empty cube name, and all other
     * requests need bizModelId of at least 1. Each failure throws DBQ_1002 with a localized
     * message.
     */
    private static void validityRequest(BizDataModelRequest request) {
        if (null == request.getModelId() || request.getModelId() < 1) {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
                    ResManager.loadKDString("体系ID不能为空。",
                            "BizModelQueryServiceHelper_10", "epm-epbs-business"));
        }
        if (request instanceof BizCubeRequest) {
            BizCubeRequest cubeRequest = (BizCubeRequest) request;
            if (StringUtils.isEmpty(cubeRequest.getCube())) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
                        ResManager.loadKDString("业务模型Cube不能为空。",
                                "BizModelQueryServiceHelper_12", "epm-epbs-business"));
            }
        } else {
            if (null == request.getBizModelId() || request.getBizModelId() < 1) {
                throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
                        ResManager.loadKDString("业务模型ID（小模型）不能为空。",
                                "BizModelQueryServiceHelper_11", "epm-epbs-business"));
            }
        }
    }

    private static void clearCacheForFirstPage(BizDataModelRequest request) {
        // Only when the request asks for it and the current page is 0 or 1. The first page then
        // drops any reader left from an earlier query on the session, while later pages keep
        // paging through the cached reader.
        if (request.isCleanCacheForFirstPage() && request.getPager().getCurrPage() < 2) {
            close(request.getSession());
        }
    }

    /**
     * Requires a bizModel and dispatches on its kind. Relation models go to RDS, ext multi-models
     * to queryMDDWithExt, and plain multi-models to the MDD helper. Any other kind throws "not
     * supported".
     */
    public static BizResultDataSet queryData(BizDataModelRequest request, boolean isStream) throws SQLException {
        BizModelBean bizModel = Optional.ofNullable(request.getBizModel())
                .orElseThrow(() -> new EpbsDBException(DataEngineErrorCode.DBQ_1002, "BizModel cannot be null"));

        // For streaming a multi-model, the request's pager is rewritten so one page covers
        // everything: page 1 with size top, or Integer.MAX_VALUE when top is not positive. The
        // request stays modified after return.
        if (isStream && bizModel.isMultiModel()) {
            request.getPager().setCurrPage(1);
            if (request.getTop() > 0) {
                request.getPager().setPageSize(request.getTop());
            } else {
                request.getPager().setPageSize(Integer.MAX_VALUE);
            }
        }

        if (bizModel.isRelationModel()) {
            return RDSQueryServiceHelper.queryRelationModel(sessionCache, request, bizModel, isStream);
        } else if (bizModel.isExtMultiModel()) {
            return queryMDDWithExt(request, bizModel, isStream);
        } else if (bizModel.isMultiAndNotExtModel()) {
            // When the metric dimension has a name other than Metric and numbers are given, the
            // numbers become an IN filter on that dimension, appended to the request's own filter
            // list, and the query takes the non-algo ext path.
            if (!"Metric".equals(request.getDIM_METRIC()) &&
                    !request.getDIM_METRIC_NUMBERS().isEmpty()) {
                request.getFilters().add(new QFilter(request.getDIM_METRIC(), "in", request.getDIM_METRIC_NUMBERS()));
                return queryMDDWithExtNoAlgoX(request, bizModel, isStream);
            }
            return MDDQueryServiceHelper.queryMDDWithoutExt(sessionCache, request, bizModel, isStream);
        } else {
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
                    ResManager.loadKDString("暂时不支持此模型的查询。",
                            "BizModelQueryServiceHelper_1", "epm-epbs-business"));
        }
    }

    /**
     * Uses the algo-based ext query only when the request asks for algo and the model is not mddx.
     * Otherwise it takes the non-algo path.
     */
    public static BizResultDataSet queryMDDWithExt(BizDataModelRequest request, BizModelBean bizModel, boolean isStream) {
        if (!request.isAlgo() || bizModel.isMddx()) {
            return queryMDDWithExtNoAlgoX(request, bizModel, isStream);
        } else {
            return MDDQueryServiceHelper.queryMDDWithExt(sessionCache, request, bizModel, isStream);
        }
    }

    public static BizResultDataSet queryMDDWithExtNoAlgoX(BizDataModelRequest request, BizModelBean bizModel, boolean isStream) {
        return MDDQueryServiceHelper.queryMDDWithExtNoAlgoX(sessionCache, request, bizModel, isStream);
    }


    /**
     * Probes for at least one row by rewriting the request to top 1, page size 1 and no count, and
     * the request keeps these settings afterwards. In finally, the session's reader is evicted and
     * the data set is closed, including on the early false returns.
     */
    public static boolean hasData(BizDataModelRequest request) {

        boolean hasData = true;
        BizResultDataSet dataSet = null;

        try {

            request.setTop(1);
            request.getPager().setPageSize(1);
            request.setNeedCount(false);

            if (request instanceof BizTableRequest) {
                // Table requests replace their filters with the always-true 1=1, so the probe asks
                // whether the table holds any row at all.
                request.setFilters(Lists.newArrayList(QFilter.of("1=1")));
                request.session();
                dataSet = RDSQueryServiceHelper.queryTable(sessionCache, (BizTableRequest) request, false);
            } else {
                validityRequest(request);

                // Returns false without querying when the model, its data model id, its cube or
                // any select field is missing.
                if (null == request.getBizModel() || IDUtils.isNull(request.getBizModel().getDataModelId())
                        || StringUtils.isEmpty(request.getBizModel().getCube())
                        || request.getAllSelectField().isEmpty()) {
                    return false;
                }

                if (request.getBizModel().isRelationModel()) {
                    request.setFilters(Lists.newArrayList(QFilter.of("1=1")));
                } else {
                    // Non-relational models return false when the OLAP cube does not exist for
                    // this model, instead of querying it.
                    if (!OlapServiceHelper.isExistCube(request.getBizModel().getCube(), request.getModelId())) {
                        return false;
                    }
                }

                // Only the first select field is kept. The MDD config excludes null and dynamic
                // data, so only stored values count as data.
                request.setSelects(request.getAllSelectField().subList(0, 1));
                request.session();
                BizDataModelRequest.MDDConfig config = new BizDataModelRequest.MDDConfig();
                config.setIncludeNull(false);
                config.setExcludeDynaData(true);
                request.setMddCfg(config);
                dataSet = queryData(request, false);
            }
            hasData = CollectionUtils.isNotEmpty(dataSet.getRows());
        } catch (EpbsDBException e) {
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, e.getMessage(), e);
        } finally {
            if (StringUtils.isNotEmpty(request.getSession())) {
                close(request.getSession());
            }
            if (null != dataSet) {
                dataSet.close();
            }
        }
        return hasData;
    }

    /**
     * Always overwrites the message. The numeric code is replaced only for an EpbsDBException
     * whose error code is non-empty, so other exceptions keep the caller's preset code, 500 in
     * this class.
     */
    public static void errorCode(Exception e, BizDataModelResponse response) {
        response.setMessage(e.getMessage());
        if (e instanceof EpbsDBException) {
            EpbsDBException exception = (EpbsDBException) e;
            if (StringUtils.isNotEmpty(exception.getErrorCode().getCode())) {
                response.setCode(Integer.parseInt(exception.getErrorCode().getCode()));
            }
        }
    }

}

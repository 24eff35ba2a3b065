/*
 * Writes and reads OLAP audit logs kept in Elasticsearch, using two indexes per cube: a summary
 * index with one doc per command, and a data index whose docs carry cell values and dimension
 * members. On the write side, enhanceCommandWithAuditReal creates any missing indexes and stamps
 * every command of one call with a shared event id. It inserts the summary docs asynchronously and
 * puts the event id, the data index name and the audit server settings into each command's
 * extended properties. On the read side, search queries both indexes, pairs data docs with summary
 * docs by event id, and turns each data doc into an AuditLogBill, loading user names and member
 * details in bulk. Which index is queried first depends on whether dimension member filters are
 * given, and the generated data-index mapping is cached per cube number in a static map shared by
 * all callers.
 */
package kd.epm.epbs.business.log.audit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.configuration.register.OlapAuditEsmappingRegister;
import kd.epm.epbs.business.log.IOlapLogListFunction;
import kd.epm.epbs.business.log.trace.OlapOpInfo;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.register.PropRegisterFactory;
import kd.epm.epbs.common.elasticsearch.ESUtils;
import kd.epm.epbs.common.elasticsearch.ElasticSearchService;
import kd.epm.epbs.common.elasticsearch.LocalDateFormat;
import kd.epm.epbs.common.elasticsearch.bean.OlapAuditSummaryEvent;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.UserTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.StringUtils;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.jetbrains.annotations.NotNull;

/**
 * CDatabase全量审计日志服务
 */
public class OlapAuditService {

    private static final Log LOG = LogFactory.getLog(OlapAuditService.class);

    /**
     * 操作类型
     */
    public static final String FIELD_OperateType = "operateType";

    /**
     * 建立在ES中data函数相关索引数据doc中的字段，创建时间
     */
    private static final String DATA_INDEX_DATE_FIELD = "created";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    /**
     * 属性名，事件id
     */
    public static final String EVENT_ID = "eventId";

    /**
     * 线程缓存中EventId的键
     */
    public static final String CACHE_EVENTID = "OlapAuditService.eventId";

    /**
     * Generated data-index mapping JSON per cube number, filled lazily by getDataEsMapping and
     * kept for the life of the class; the synchronized wrapper lets concurrent audit calls share
     * it. Inside enhanceCommandWithAuditReal a local String of the same name hides this field.
     */
    private static final Map<String, String> dataEsMapping = Collections
            .synchronizedMap(new HashMap<>(16));

    /**
     * Field definition given to every dimension added to the data mapping, so member numbers are
     * indexed as exact keyword values that the terms clauses of buildAuditDataSearch can match.
     */
    private final static Map<String, Object> typeKeyword = new HashMap<String, Object>() {
        {
            put("type", "keyword");
        }
    };

    /**
     * Holder class: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that happen once.
     */
    private static class InnerClass {
        private static OlapAuditService instance = new OlapAuditService();
    }

    public static OlapAuditService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Prepares a batch of commands for auditing: it creates the indexes they will write to,
     * records one summary doc per command and tags each command so that its data docs carry the
     * same event id.
     */
    public void enhanceCommandWithAuditReal(OlapAuditContext auditContext) {
        AppTypeEnum appType = ModelUtil.getAppType(auditContext.getModelId());
        String appnum = appType.getAppNum();
        // 当前cube
        String cubeNumber = auditContext.getCubeNumber();
        List<CommandInfo> commandInfos = auditContext.getCommandInfos();

        //生成索引名称、 开启审计功能的立方体数据doc与各函数事件的映射关系
        String summmaryEsIndex = OlapAuditESIndexStrategy.buildSummaryIndexName(cubeNumber, appType);
        String dataEsIndex = OlapAuditESIndexStrategy.buildDataIndexName(cubeNumber, appType);
        //获取ES索引映射配置
        OlapAuditEsmappingRegister instance = PropRegisterFactory
                .createInstance(OlapAuditEsmappingRegister.class);
        // Mapping templates are looked up by app number, so every cube of one app starts from the
        // same summary and data templates.
        Map<String, String> indexMap = instance.getResult(appnum);

        String summmaryEsMapping = indexMap.get(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_SUMMARY.getKey());
        String dataEsMapping = indexMap.get(AppConfigPropEnum.OLAP_AUDIT_ESMAPPING_DATA.getKey());
        //如果索引不存在，就创建
        ESUtils.checkAndCreateIndex(summmaryEsIndex, summmaryEsMapping);
        // The data mapping is the template plus one keyword field per cube dimension, unless the
        // app uses an old index layout (see getDataEsMapping).
        ESUtils.checkAndCreateIndex(dataEsIndex, getDataEsMapping(appnum, auditContext, dataEsMapping));

        RequestContext context = RequestContext.get();
        // One id per call, not per command: every summary doc and every command of this batch
        // carries it, which is what later lets search match data docs to their summary doc.
        String eventId = GlobalIdUtil.genStringId();
        // Kept in the thread cache under CACHE_EVENTID, so other code on this thread can read the
        // id of the current batch.
        ThreadCache.put(CACHE_EVENTID, eventId);
        List<OlapAuditSummaryEvent> logList = Lists.newArrayListWithCapacity(commandInfos.size());
        // Docs are built here, before the asynchronous task is submitted; the task only serializes
        // and inserts them. operateData is the command's toString text.
        commandInfos.forEach(e -> {
            OlapAuditSummaryEvent olapDataBusinessEvent = buildBusinessEsDoc(summmaryEsIndex,
                    cubeNumber, context.getTraceId(), eventId, context.getLoginIP(), e.toString(),
                    context.getUserId(), context.getUserName());
            logList.add(olapDataBusinessEvent);
        });

        //异步写入汇总日志
        EpbsThreadPools.commonExecute(() -> logList.forEach(
                e -> ElasticSearchService.getInstance().insertDoc(summmaryEsIndex,
                        JSONUtils.toJson(e, new LocalDateFormat()))));

        // The insert task is only submitted, not awaited, so this step and the caller go on
        // without waiting for the summary docs to be written.
        commandInfos.forEach(e -> {
            setExtendPropOnCommand(e, eventId, dataEsIndex);
        });
    }

    /**
     * Puts the event id, target data index and audit server connection settings into the command's
     * extended properties.
     */
    private void setExtendPropOnCommand(CommandInfo commandInfo, String eventId,
            String dataIndexName) {

        Map<String, String> extendProps = new HashMap<>(2);
        extendProps.put(EVENT_ID, eventId);
        extendProps.put("auditIndex", dataIndexName);

        Map<String, String> configMap = ElasticSearchService.getInstance()
                .getServerConfig("audit");

        String httpport = configMap.get("httpport");
        // httpport wins when configured; port is only the fallback, so a config with both sends
        // httpport.
        String port = httpport == null ? configMap.get("port") : httpport;

        extendProps.put("audit.ip", configMap.get("ip"));
        extendProps.put("audit.port", port);
        extendProps.put("audit.username", configMap.get("username"));
        // The configured password is passed through Encrypters.decode before being handed to the
        // command; a missing password stays null.
        extendProps.put("audit.password",
                configMap.get("password") == null ? null
                        : Encrypters.decode(configMap.get("password")));
        extendProps.put("audit.batchSize", configMap.get("batchSize"));
        // The password is left out of this log line.
        LOG.info("auditIndex: {}, ip: {},  port: {},  username: {},  batchSize: {}",
                dataIndexName, configMap.get("ip"), port, configMap.get("username"),
                configMap.get("batchSize"));

        Map<String, String> extProperties = commandInfo.getExtProperties();
        // On merge the command's existing properties are put last, so any key it already has (for
        // example an earlier eventId) keeps its old value over the one built here.
        if (MapUtils.isEmpty(extProperties)) {
            commandInfo.setExtProperties(extendProps);
        } else {
            extendProps.putAll(extProperties);
            commandInfo.setExtProperties(extendProps);
        }
    }

    private OlapAuditSummaryEvent buildBusinessEsDoc(String esIndex, String cubeNumber,
            String traceId, String eventId, String hostIp, String operateData, String userId,
            String userName) {

        // An empty event id fails fast with IllegalArgumentException, since a summary doc without
        // one could never be matched to its data docs.
        Preconditions.checkArgument(StringUtils.isNotEmpty(eventId));
        OlapOpInfo olapOpInfo = OlapTraceServiceHelper.getOlapOpInfo();
        OlapAuditSummaryEvent olapDataBusinessEvent = new OlapAuditSummaryEvent();

        olapDataBusinessEvent.setEsIndex(esIndex);
        olapDataBusinessEvent.setCubeNumber(cubeNumber);
        olapDataBusinessEvent.setTraceId(traceId);
        olapDataBusinessEvent.setEventId(eventId);
        olapDataBusinessEvent
                .setIp("[0:0:0:0:0:0:0:1]".equals(hostIp) ? "127.0.0.1" : hostIp);
        // operateType stays unset when no trace op info is bound or it has no type; such docs
        // cannot match a terms filter on operateType, only searches without a transaction tag.
        if (olapOpInfo != null && olapOpInfo.getOpType() != null) {
            olapDataBusinessEvent.setOperateType(olapOpInfo.getOpType().getCode());
        }
        olapDataBusinessEvent.setOperateData(operateData);
        olapDataBusinessEvent.setOperateTime(new Date());
        olapDataBusinessEvent.setUserId(userId);
        olapDataBusinessEvent.setUserName(userName);
        OperationContext context = OperationContext.get();
        // App, form, operation method and key are recorded only when an operation context exists;
        // formId later becomes the bill's transaction type.
        if (Objects.nonNull(context)) {
            olapDataBusinessEvent.setAppId(context.getAppId());
            olapDataBusinessEvent.setFormId(context.getFormId());
            olapDataBusinessEvent.setOpMethod(context.getOpMethod());
            olapDataBusinessEvent.setOpKey(context.getOpKey());
        }

        return olapDataBusinessEvent;
    }

    /**
     * 日志查询，并回填查询的值
     *
     * @param modelId        模型ID
     * @param queryParam     查询参数
     * @param page           页码
     * @param pageSize       页面大小
     * @param history        是否查询旧版本索引
     * @return 审计日志
     */
    public Page<AuditLogBill> search(long modelId,@NotNull AuditLogQueryParam queryParam,
                                     @NotNull Integer page, @NotNull Integer pageSize,boolean history) {

        // Starts as the requested cube number; in history mode it may be replaced by the model's
        // show number.
        String modelCubeId = queryParam.getCubeNumber();
        String indexNameFmt = OlapAuditESIndexStrategy
                .getAuditIndexNameFmt(ModelUtil.getAppType(modelId));
        String summary = OlapAuditESIndexStrategy.AuditIndexType.summary.name();
        String data = OlapAuditESIndexStrategy.AuditIndexType.data.name();

        // History mode switches to the old index layout of the model's source app: its name
        // format, its summary and data type names, and whether cube filtering applies. Apps
        // without an old layout get an empty page. The query parameter is changed in place, so the
        // query builders later see filterCube and history.
        if(history){
            String appnum = ModelCacheHelper.getModel(modelId).getSrcAppNum();
            OldAuditIndex oldIndex = OldAuditIndex.getByAppNum(appnum);
            if(null==oldIndex){
                return new Page<>();
            }
            indexNameFmt = oldIndex.getIndexFmt();
            summary = oldIndex.getSummary();
            data = oldIndex.getData();
            modelCubeId = oldIndex.isShowNumber()?ModelCacheHelper.getModel(modelId).getShowNumber():modelCubeId;
            queryParam.setFilterCube(oldIndex.isFilterCube());
            queryParam.setHistory(history);
        }
        // Any entry in the member map, even one whose set is empty, selects the data-first order
        // in getDataDocs.
        boolean hasMemberFilter = MapUtils.isNotEmpty(queryParam.getDimMemberMap());

        String message="";
        // Insertion-ordered and filled by getDataDocs as an out-parameter, so summary docs keep
        // the order of their query; convertAuditLogToBill reads it afterwards.
        Map<String, OlapAuditSummaryEvent> eventIdSummaryDocDict = Maps.newLinkedHashMapWithExpectedSize(1000);

        List<Map<String, Object>> dataDocs = getDataDocs(eventIdSummaryDocDict, queryParam, page, pageSize, modelCubeId, indexNameFmt, summary, data, hasMemberFilter);

        // getDataDocs returns null when either query has no hits; both null and an empty list give
        // a page with total 0.
        if (dataDocs == null || CollectionUtils.isEmpty(dataDocs)) {
            Page<AuditLogBill> pageResult = new Page<>(page, pageSize, 0L);
            return pageResult;
        }

        // A full page means the search reached its size limit and more matches may exist, so the
        // hint to narrow the query by dimension members is attached.
        if (dataDocs.size() == pageSize) {
            message = ResManager.loadKDString(
                    "查询结果超过10000条，请选择具体维度成员查询，缩小查询范围。比如选择“组织成员、科目成员、预算期间成员、版本成员等”。",
                    "OlapAuditService_1", "epm-epbs-business");
        }

        List<AuditLogBill> billList = convertAuditLogToBill(modelId, dataDocs,
                eventIdSummaryDocDict, queryParam);
        // The total given to Page is the number of bills built for this page.
        Page<AuditLogBill> pageResult = new Page<>(page, pageSize, billList.size());
        pageResult.setRecords(billList);
        pageResult.setMessage(message);
        return pageResult;
    }

    /**
     * Queries the summary index with a 3 second timeout; the index name is picked from the cube,
     * the index type, the time range and the name format. Summary hits always start at the first
     * hit and are capped at pageSize.
     */
    private SearchHits getSummarySearchHit(Set<String> filterEventIds,AuditLogQueryParam queryParam, Integer page, Integer pageSize, String modelCubeId, String indexNameFmt, String summary) {
        long businessSearchTick = System.currentTimeMillis();
        SearchSourceBuilder businessSearchBuilder = buildAuditBusinessSearch(filterEventIds, queryParam, pageSize);
        ElasticSearchService.getInstance()
                .timeoutSeconds(businessSearchBuilder, 3L);
        String businessIndexName = OlapAuditESIndexStrategy.decideSearchIndexName(modelCubeId,
                summary, queryParam.getStartTime(), queryParam.getEndTime(), indexNameFmt);
        SearchHits businessHits = doQuery(businessIndexName, businessSearchBuilder);
        LOG.info("audit_log_search_summary cost time: "
                + (System.currentTimeMillis() - businessSearchTick));
        return businessHits;
    }

    /**
     * Queries the data index with a 10 second timeout and, unlike the summary query, is paged by
     * page and pageSize.
     */
    private SearchHits getDataSearchHit(Set<String> filterEventIds,AuditLogQueryParam queryParam, Integer page, Integer pageSize, String modelCubeId, String indexNameFmt, String data) {
        long olapSearchTick = System.currentTimeMillis();
        SearchSourceBuilder olapSearchBuilder = buildAuditDataSearch(filterEventIds, queryParam);

        olapSearchBuilder.from((page - 1) * pageSize);
        // For page 3 and pageSize 100 this asks for up to 100 hits starting at hit 200.
        olapSearchBuilder.size(pageSize);

        ElasticSearchService.getInstance()
                .timeoutSeconds(olapSearchBuilder, 10L);

        String olapIndexName = OlapAuditESIndexStrategy.decideSearchIndexName(modelCubeId, data,
                queryParam.getStartTime(), queryParam.getEndTime(), indexNameFmt);
        // 查询函数级DSL
        SearchHits dataHits = doQuery(olapIndexName, olapSearchBuilder);
        LOG.info(
                "audit_log_search_data cost time: " + (System.currentTimeMillis() - olapSearchTick));
        LOG.info("audit_log_search_data,allHits:" + dataHits.getTotalHits());
        return dataHits;
    }

    /**
     * Runs the two queries in an order chosen by hasMemberFilter, fills the summary map and
     * returns the data docs to show, or null as soon as one query has no hits.
     */
    private List<Map<String, Object>> getDataDocs(Map<String, OlapAuditSummaryEvent> eventIdSummaryDocDict, AuditLogQueryParam queryParam, Integer page, Integer pageSize, String modelCubeId, String indexNameFmt, String summary, String data, boolean hasMemberFilter) {
        List<Map<String, Object>> dataDocs;
        if(hasMemberFilter){
            //当指定了任意维度成员过滤条件时, 先过滤data 索引
            Map<String, Map<String, Object>> eventIdDataDocDict = Maps.newLinkedHashMapWithExpectedSize(1000);

            // Data docs of the requested page come first; their event ids then restrict the
            // summary query.
            SearchHits dataHits = getDataSearchHit(null, queryParam, page, pageSize
                    , modelCubeId, indexNameFmt, data);            if(dataHits.getTotalHits().value==0){
                return null;
            }
            dataDocs = convertHits(dataHits, new TypeReference<Map<String, Object>>() {
            });

            // Duplicate event ids collapse to one key; only the key set is used, as the filter for
            // the summary query.
            for (Map<String, Object> x : dataDocs) {
                eventIdDataDocDict.put((String) x.get(EVENT_ID), x);
            }

            // The summary query also applies time, user, cube and operate type filters and is
            // capped at pageSize, so some event ids may find no summary doc.
            SearchHits summeryHits = getSummarySearchHit(eventIdDataDocDict.keySet(), queryParam, page, pageSize, modelCubeId, indexNameFmt, summary);

            if(summeryHits.getTotalHits().value==0){
                return null;
            }
            toSummaryMap(summeryHits, eventIdSummaryDocDict);
            // Keeps only data docs whose summary doc matched, so user and operate type filters
            // also cut data rows and the result can be shorter than a page. Example: 100 data docs
            // over 40 events, of which 30 match the summary filters, leaves only the docs of those
            // 30 events.
            dataDocs = dataDocs.stream()
                    .filter(dataDoc->{
                        Object eventId = dataDoc.get(EVENT_ID);
                        return eventIdSummaryDocDict.containsKey(eventId);
                    })
                    .collect(Collectors.toList());
        }else {
            // Without member filters the first pageSize summary docs in time order are found
            // first, and only data docs of those events are queried, paged by page and pageSize.
            SearchHits summeryHits = getSummarySearchHit(null, queryParam, page, pageSize, modelCubeId, indexNameFmt, summary);
            if(summeryHits.getTotalHits().value==0){
                return null;
            }
            toSummaryMap(summeryHits, eventIdSummaryDocDict);

            SearchHits dataHits = getDataSearchHit(eventIdSummaryDocDict.keySet(), queryParam, page, pageSize
                    , modelCubeId, indexNameFmt, data);
            if(dataHits.getTotalHits().value==0){
                return null;
            }
            dataDocs = convertHits(dataHits, new TypeReference<Map<String, Object>>() {
            });
        }
        return dataDocs;
    }

    private <T> List<T> convertHits(SearchHits searchHits, TypeReference<T> typeReference) {
        List<T> docs = ElasticSearchService.getInstance()
                .convertHits(searchHits.getHits(), typeReference);
        return docs;
    }

    /**
     * Converts summary hits and puts them into the given map keyed by event id, returning that
     * same map. maxCount bounds how many docs are taken: with 5 hits subList(0, 5) takes them all,
     * and docs are dropped only past 100000 hits. A later doc whose event id is already present
     * replaces the earlier one.
     */
    private Map<String, OlapAuditSummaryEvent> toSummaryMap(SearchHits summeryHits,Map<String, OlapAuditSummaryEvent> eventIdSummeryDocDict) {
        List<OlapAuditSummaryEvent> summaryDocs = convertHits(summeryHits, new TypeReference<OlapAuditSummaryEvent>() {
        });

        int maxCount = 100000;
        for (OlapAuditSummaryEvent event : summaryDocs.subList(0, Math.min(summaryDocs.size(), maxCount))) {
            eventIdSummeryDocDict.put(event.getEventId(), event);
        }
        LOG.info("audit_log_search_summary all event ids: {}",
                String.join(",", eventIdSummeryDocDict.keySet()));
        return eventIdSummeryDocDict;
    }

    private SearchHits doQuery(String indexName, SearchSourceBuilder sourceBuilder) {
        return ElasticSearchService.getInstance().search(indexName, sourceBuilder);
    }

    /**
     * Builds the summary query: the operateTime range as a filter, then must clauses that all have
     * to match together.
     */
    private SearchSourceBuilder buildAuditBusinessSearch(Set<String> filterEventIds,
            AuditLogQueryParam qp, int pageSize) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();

        // 设置查询时间范围
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("operateTime");
        // Both bounds are inclusive, the RangeQueryBuilder default, and are sent as UTC date
        // strings.
        rangeQueryBuilder.from(ESUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);
        // A null or empty id set adds no id restriction.
        if(!CollectionUtils.isEmpty(filterEventIds)){
            conditionBuilder.must(QueryBuilders.termsQuery(EVENT_ID, filterEventIds));
        }
        // Cube filtering uses the number held in the query parameter, not the history show number,
        // and applies only when filterCube is on.
        if (Objects.nonNull(qp.getCubeNumber()) && qp.isFilterCube()) {
            conditionBuilder.must(QueryBuilders.termQuery("cubeNumber", qp.getCubeNumber()));
        }

        // A null user list means all users.
        if (Objects.nonNull(qp.getUserIds())) {
            conditionBuilder.must(QueryBuilders.termsQuery("userId", qp.getUserIds()));
        }

        if (StringUtils.isNotEmpty(qp.getTransactionTag())) {
            // A list function, when set, builds the operate type clause itself; otherwise the
            // comma-separated tag goes through buildOperateType.
            if(null==qp.getFunction()){
                buildOperateType(conditionBuilder, qp.getTransactionTag());
            }else {
                qp.getFunction().buildOperateType(conditionBuilder, qp);
            }
        }

        // This order also decides the insertion order of the summary map.
        searchSourceBuilder.sort("operateTime",
                qp.isSortByTimeAsc() ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);

        searchSourceBuilder.from(0);
        searchSourceBuilder.size(pageSize);
        return searchSourceBuilder;
    }

    /**
     * Builds the data query without from and size, which getDataSearchHit sets afterwards.
     */
    private SearchSourceBuilder buildAuditDataSearch(Set<String> filterEventIds,
            AuditLogQueryParam qp) {
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder conditionBuilder = QueryBuilders.boolQuery();

        // 设置查询时间范围
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(DATA_INDEX_DATE_FIELD);
        rangeQueryBuilder.from(ESUtils.formatUTCDateFormat(qp.getStartTime()));
        rangeQueryBuilder.to(ESUtils.formatUTCDateFormat(qp.getEndTime()));
        conditionBuilder.filter(rangeQueryBuilder);
        if(!CollectionUtils.isEmpty(filterEventIds)){
            conditionBuilder.must(QueryBuilders.termsQuery(EVENT_ID, filterEventIds));
        }

        Map<String, Set<String>> dimMemberMap = qp.getDimMemberMap();
        if(MapUtils.isNotEmpty(dimMemberMap)){
            // Each non-empty dimension adds its own terms clause: members of one dimension match
            // if any is present, and all such dimensions must match together. Example:
            // {Entity:[A,B], Account:[X]} keeps docs with Entity A or B and Account X.
            for (Map.Entry<String, Set<String>> entry : dimMemberMap.entrySet()) {
                //过滤条件为空的跳过，过滤条件非空，相当于是group查询
                if(CollectionUtils.isNotEmpty(entry.getValue())){
                    conditionBuilder.must(QueryBuilders.termsQuery(entry.getKey(), entry.getValue()));
                }
            }
        }

        searchSourceBuilder.sort(DATA_INDEX_DATE_FIELD,
                qp.isSortByTimeAsc() ? SortOrder.ASC : SortOrder.DESC);
        searchSourceBuilder.query(conditionBuilder);

        if (LOG.isDebugEnabled()) {
            LOG.debug("audit_log_query condition:" + conditionBuilder);
        }
        return searchSourceBuilder;
    }

    /**
     * Loads what every row needs in bulk (dimension members and users), then maps each data doc to
     * a bill, keeping the data doc order.
     */
    private List<AuditLogBill> convertAuditLogToBill(long modelId,List<Map<String, Object>> dataDocs,
            Map<String, OlapAuditSummaryEvent> eventIdBusinessDocDict, AuditLogQueryParam queryParam) {
        IOlapLogListFunction function = queryParam.getFunction();
        List<Dimension> dimensionList = queryParam.getDimensionList();
        Map<String, Map<String, DynamicObject>> dimMemberDojMap = convertNumToDoj(dataDocs, modelId, queryParam);

        // 填充用户
        Long[] userIds = eventIdBusinessDocDict.values().stream()
                .map(OlapAuditSummaryEvent::getUserId).filter(StringUtils::isNotEmpty)
                .map(Long::parseLong).distinct().toArray(Long[]::new);
        // Users are fetched from the cache in one call; the ids come from the summary docs, must
        // be numeric strings for parseLong, and are de-duplicated.
        Map<Object, DynamicObject> userCache = BusinessDataServiceHelper.loadFromCache(userIds,
                UserTypeEnum.USER.getEntityNum());
        // The JVM system property epm.auditlog.islog, false by default, turns on an info log of
        // each raw data doc.
        boolean isShowAuditLogData = Boolean.parseBoolean(System.getProperty("epm.auditlog.islog", "false"));
        return dataDocs.stream().map(dataDoc -> {
            return logBill(dataDoc, eventIdBusinessDocDict, queryParam, dimMemberDojMap, userCache,
                    isShowAuditLogData, function, dimensionList);
        }).collect(Collectors.toList());
    }

    /**
     * For each dimension of the query, gathers the distinct member numbers found in the data docs,
     * after the list function's dealMemberNumber when one is set, and loads their member objects
     * in one call per dimension. Every dimension in the list gets an entry, which logBill relies
     * on when it looks one up.
     */
    private Map<String, Map<String, DynamicObject>> convertNumToDoj(List<Map<String, Object>> dataDocs, long modelId, AuditLogQueryParam queryParam) {
        IOlapLogListFunction function = queryParam.getFunction();
        List<Dimension> dimensionList = queryParam.getDimensionList();
        Map<String, Map<String, DynamicObject>> dimMemberDojMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
        // 填充维度数据
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Set<String> memberNums = dataDocs.stream()
                    .filter(x -> x.containsKey(dimNumber))
                    .map(x -> null != function ? function.dealMemberNumber(dimNumber, (String) x.get(dimNumber)) : (String) x.get(dimNumber))
                    .collect(Collectors.toSet());
            // No data doc holds this dimension, so an empty map is stored and the member lookup is
            // skipped.
            if (memberNums.isEmpty()) {
                dimMemberDojMap.put(dimNumber, Collections.emptyMap());
                continue;
            }
            dimMemberDojMap.put(dimNumber, ModelUtil.getDimMemberDyn(modelId, dimension, memberNums));
        }
        return dimMemberDojMap;
    }

    /**
     * Builds one bill from a data doc, adding trace, user, ip and operate type from its summary
     * doc and a readable text per dimension member.
     */
    private AuditLogBill logBill(Map<String, Object> dataDoc,
            Map<String, OlapAuditSummaryEvent> eventIdBusinessDocDict,
            AuditLogQueryParam queryParam,
            Map<String, Map<String, DynamicObject>> dimMemberDojMap,
            Map<Object, DynamicObject> userCache, boolean isShowAuditLogData, IOlapLogListFunction logListFunction,
            List<Dimension> dimensionList) {

        AuditLogBill logBill = new AuditLogBill();
        String eventId = (String) dataDoc.get(EVENT_ID);

        if (isShowAuditLogData) {
            LOG.info("audit_log_search_log: eventId:{} {}", eventId, JSONUtils.toString(dataDoc));
        }

        logBill.setEventId(eventId);
        logBill.setDataDocId((String) dataDoc.get("_id"));

        // A data doc without a summary doc still yields a bill, just without trace, user, ip and
        // operate type.
        OlapAuditSummaryEvent businessDoc = eventIdBusinessDocDict.get(eventId);
        if (Objects.nonNull(businessDoc)) {

            logBill.setTraceId(businessDoc.getTraceId());

            String userId = businessDoc.getUserId();
            // A user missing from the cache leaves userDy null, which is logged below together
            // with the summary doc.
            if (StringUtils.isNotEmpty(userId) && userCache.get(Long.parseLong(userId)) != null) {
                logBill.setUserDy(userCache.get(Long.parseLong(userId)).getString("name"));
            }
            logBill.setIp(businessDoc.getIp());
            logBill.setOperateType(businessDoc.getOperateType());
            // The summary doc's formId is shown as the transaction type.
            logBill.setTransactionType(businessDoc.getFormId());

            if (Objects.isNull(logBill.getUserDy())) {
                LOG.info("audit_log_search_blank business: {}", JSONUtils.toString(businessDoc));
            }
        } else {
            LOG.info(
                    "audit_log_search_without_business: eventID[{}], is involved into filter event ids: {}",
                    eventId, eventIdBusinessDocDict.containsKey(eventId));
        }
        // An unparsable created value is logged and leaves the time null, so the row is kept
        // rather than dropped.
        try {
            logBill.setOperateTime(ESUtils.parseUTCDate(dataDoc.get(DATA_INDEX_DATE_FIELD)));
        } catch (Exception e) {
            LOG.error("failed_to_parse_es_dat_formate: " + dataDoc.get(DATA_INDEX_DATE_FIELD), e);
            logBill.setOperateTime(null);
        }
        // log fill dimension info
        Map<String, String> dimMemberToDojMap = Maps
                .newHashMapWithExpectedSize(dimensionList.size());
        logBill.setDimMemberToDojMap(dimMemberToDojMap);

        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Map<String, DynamicObject> memberDojMap = dimMemberDojMap.get(dimNumber);
            String memberNumber = (String) dataDoc.get(dimNumber);
            // Same dealMemberNumber step as in convertNumToDoj, so the number used as the key
            // matches the loaded member map.
            memberNumber = null != logListFunction ? logListFunction.dealMemberNumber(dimNumber, memberNumber) : memberNumber;
            // Keys are lower-cased dimension numbers; the text is built from the member number and
            // its loaded object, which is null when no member was found.
            dimMemberToDojMap.put(dimNumber.toLowerCase(),
                    ModelUtil.getMemberInfoStr(memberNumber, memberDojMap.get(memberNumber)));
        }

        // A missing value becomes an empty string; others go through String.valueOf, so a numeric
        // 12.5 becomes "12.5".
        logBill.setOldValue(Objects.isNull(dataDoc.get("oldValue")) ? ""
                : String.valueOf(dataDoc.get("oldValue")));
        logBill.setNewValue(Objects.isNull(dataDoc.get("newValue")) ? ""
                : String.valueOf(dataDoc.get("newValue")));
        logBill.setTypeChange(dataDoc.get("typeChange"));

        return logBill;
    }

    /**
     * Default operate type filter, public so other callers can reuse it. It splits the tag on
     * commas and drops empty parts: "1,,3" gives the terms [1, 3], and a doc matching any of them
     * passes.
     */
    public void buildOperateType(BoolQueryBuilder conditionBuilder, String transactionTag) {
        if (StringUtils.isNotEmpty(transactionTag)) {
            List<String> trans = Arrays.stream(transactionTag.split(","))
                    .filter(e -> StringUtils.isNotEmpty(e))
                    .collect(Collectors.toList());
            conditionBuilder.must(QueryBuilders.termsQuery("operateType", trans));
        }
    }


    /**
     * Returns the data-index mapping for a cube. Apps with an old index layout keep the template
     * unchanged. Otherwise the template must hold _doc.properties; one keyword property per
     * dimension number is added there, and the resulting JSON is cached under the cube number, so
     * later calls skip the model lookup.
     */
    protected String getDataEsMapping(String appnum, OlapAuditContext auditContext, String defEsMapping) {
        // 兼容旧版本的命名方式
        if (null != OldAuditIndex.getByAppNum(appnum)) {
            return defEsMapping;
        }

        String mappingJson = dataEsMapping.get(auditContext.getCubeNumber());
        if (StringUtils.isEmpty(mappingJson)){
            List<String> dimNumbers = getDimNumbers(auditContext);
            JSONObject object = JSON.parseObject(defEsMapping);
            JSONObject properties = object.getJSONObject("_doc").getJSONObject("properties");
            for (String dimNumber : dimNumbers) {
                properties.put(dimNumber, new JSONObject(typeKeyword));
            }

            mappingJson = object.toJSONString();
            dataEsMapping.put(auditContext.getCubeNumber(), mappingJson);
        }
        return mappingJson;
    }

    /**
     * Finds the business model bound to the context's cube in the model cache and returns its
     * field numbers, or an empty list when no model matches.
     */
    protected List<String> getDimNumbers(OlapAuditContext auditContext) {
        List<String> dimNumbers = null;
        BizModelBean bizModelBean = null;
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(auditContext.getModelId());
        Map<Long, BizModelBean> bizModelMap = modelCache.getBizModelMap();
        if (null != bizModelMap) {
            // The loop does not stop at a match, so when several models name this cube the last
            // one iterated is used.
            for (Map.Entry<Long, BizModelBean> entry : bizModelMap.entrySet()) {
                if (Objects.equals(auditContext.getCubeNumber(), entry.getValue().getCube())) {
                    bizModelBean = entry.getValue();
                }
            }
        }

        if (null != bizModelBean) {
            // Fields are sorted by id, so the generated mapping lists them in a stable order. The
            // map is keyed by field id; each field is a dimension of the cube under its number.
            List<Long> dimIds = bizModelBean.getBizModelFieldMap().keySet().stream()
                    .sorted().collect(Collectors.toList());
            // Effectively final copy, so the lambda below can capture it.
            BizModelBean bizModel = bizModelBean;
            dimNumbers = dimIds.stream()
                    .map(e -> bizModel.getBizModelFieldMap().get(e).getNumber())
                    .collect(Collectors.toList());
        }
        if (null == dimNumbers) {
            dimNumbers = Collections.emptyList();
        }
        return dimNumbers;
    }

}

/*
 * Writes and reads data-trace logs through LogORM. Each operation gets a header row in
 * emr_datatrace, and each changed data id and field gets a link row in emr_datatrace_entry that
 * points back to the header through logid. On the write side, buildTraceInfo turns each
 * TraceInfoParam into a column map, and saveDataTraceLog inserts the headers and link rows on the
 * trace-log thread pool. On the read side, a data id is resolved to its header through a link row,
 * or through a header id the caller supplies, and the header becomes a TraceInfo. getOlapTraceInfo
 * instead matches an OLAP transaction trace id against the header's olaptraceid column.
 */
package kd.epm.epbs.business.datatrace;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.business.datatrace.model.TraceInfoEntry;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.datatrace.model.TraceInfoSource;
import kd.epm.epbs.business.log.olap.OlapOpLogHelper;
import kd.epm.epbs.business.log.olap.OlapTraceResult;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.QFBuilder;

public class DataTraceHelper {

    /** Rows read per query when all rows of one log are listed. */
    private static final int PAGE_SIZE = 1000;

    /**
     * 记录数据追踪日志
     *
     * @param params TraceInfoParam
     */
    public static void logDataTrace(List<TraceInfoParam> params) {
        // The maps are built here in the caller's thread, so the old-header lookup and delete in
        // buildTraceInfo run before the asynchronous save begins.
        List<Map<String, Object>> list = buildTraceInfoList(params);
        saveDataTraceLog(list);
    }

    public static List<Map<String, Object>> buildTraceInfoList(List<TraceInfoParam> params) {
        // Null params are dropped, so the result lines up only with the non-null inputs, in their
        // order.
        return params.stream()
                .filter(Objects::nonNull)
                .map(DataTraceHelper::buildTraceInfo)
                .collect(Collectors.toList());
    }


    public static Map<String, Object> buildTraceInfo(TraceInfoParam e) {
        Map<String, Object> item = new HashMap<>(16);
        // Keys match the header columns that saveDataTraceLog reads. The extra "fieldsMap" key is
        // not a column; it holds the data ids per field used for link rows. A missing user name or
        // trace id falls back to the current request context.
        item.put("username", Optional.ofNullable(e.getUserName()).orElseGet(() -> RequestContext.get().getUserName()));
        item.put("opname", e.getOpName());
        if (e.getOpDesc() != null) {
            item.put("opdesc", JSONUtils.toJson(e.getOpDesc()));//详细描述
        }

        // A missing op date becomes the moment the map is built, not the moment it is saved.
        item.put("opdate", Optional.ofNullable(e.getOpDate()).orElseGet(Date::new));
        item.put("traceid", Optional.ofNullable(e.getTraceId()).orElseGet(() -> RequestContext.get().getTraceId()));
        //追溯id
        if (e.getOldId() == null) {
            // Uses the param's value if set, otherwise the current OLAP trace id as a string,
            // otherwise a single space.
            item.put("olaptraceid", Optional.ofNullable(e.getOlapTraceId())
                    .orElseGet(() -> OlapTraceServiceHelper.getOlapTraceId() == null ? " " : OlapTraceServiceHelper.getOlapTraceId().toString()));
        } else {
            // With an old id, the old header's olaptraceid is carried over and that header row is
            // deleted at once, so the new header takes its place. If no old row is found, no
            // olaptraceid is put and the save step writes a single space instead.
            LogORM logORM = LogORM.create();
            QFilter qFilter1 = new QFilter("id", "=", e.getOldId());
            DynamicObjectCollection infos = logORM.query("emr_datatrace", "id,olaptraceid", qFilter1.toArray(), 1, 0);
            if (!infos.isEmpty()) {
                item.put("olaptraceid", infos.get(0).getString("olaptraceid"));
                logORM.delete("emr_datatrace", new QFBuilder("id", "=", e.getOldId()).toArray());
            }
        }
        // The event type is dereferenced without a check, so the param must carry one;
        // getTraceInfoParam returns null rather than build a param without it.
        item.put("eventtype", e.getEventType().getType());//eventtype
        // A missing source id is stored as 0.
        item.put("eventsourceid", Optional.ofNullable(e.getSourceId()).orElseGet(() -> 0L));
        //data id map
        item.put("fieldsMap", e.getUpdateFieldMap());
        //id
        if (Objects.nonNull(e.getId())) {
            // Without an "id" key, saveDataTraceLog generates a new global id for the header.
            item.put("id", e.getId());
        }
        return item;
    }


    /**
     * Submits one task to the EPBS_TRACE_LOG_POOLS pool and returns before anything is written.
     * The task inserts all header rows in one call, then all link rows in a second call.
     */
    @Deprecated
    public static void saveDataTraceLog(List<Map<String, Object>> list) {
        // A null or empty list submits no task at all.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_TRACE_LOG_POOLS).execute(() -> {
            List<DynamicObject> objects = new ArrayList<>(10);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("emr_datatrace");
            MainEntityType entryType = EntityMetadataCache.getDataEntityType("emr_datatrace_entry");
            List<DynamicObject> entries = new ArrayList<>(10);
            for (Map<String, Object> map : list) {
                DynamicObject dynamicObject = new DynamicObject(entityType);
                // getOrDefault evaluates its default eagerly, so a global id is generated even
                // when "id" is present. The chosen id is also stamped as logid on every link row
                // of this header.
                Object logId = map.getOrDefault("id", GlobalIdUtil.genGlobalLongId());
                dynamicObject.set("id", logId);
                dynamicObject.set("username", map.getOrDefault("username", RequestContext.get().getUserName()));
                // Absent text columns are written as a single space, and an absent event source id
                // as 0.
                dynamicObject.set("opname", map.getOrDefault("opname", " "));
                dynamicObject.set("opdesc", map.getOrDefault("opdesc", " "));
                dynamicObject.set("opdate", map.getOrDefault("opdate", new Date()));
                dynamicObject.set("traceid", map.getOrDefault("traceid", RequestContext.get().getTraceId()));
                dynamicObject.set("olaptraceid", map.getOrDefault("olaptraceid", " "));
                dynamicObject.set("eventtype", map.getOrDefault("eventtype", " "));
                dynamicObject.set("eventsourceid", map.getOrDefault("eventsourceid", 0L));
                objects.add(dynamicObject);

                // "fieldsMap" maps a field name to a set of data ids, and each pair gives one link
                // row; a value that is not a Map is ignored. For example, {"amount":[11,12],
                // "rate":[11]} yields three link rows, all carrying this header's logId.
                Object fieldsMap = map.get("fieldsMap");
                if (fieldsMap instanceof Map) {
                    Map<String, Set<Long>> fieldsMapMap = (Map<String, Set<Long>>) fieldsMap;
                    for (Map.Entry<String, Set<Long>> entry : fieldsMapMap.entrySet()) {
                        Set<Long> dataIds = entry.getValue();
                        for (Long dataId : dataIds) {
                            addNewEntry(map, entry.getKey(), dataId, entryType, LongUtil.toLong(logId), entries);
                        }
                    }
                }
            }

            // Headers go in first; link rows are inserted only when at least one was built.
            LogORM logORM = LogORM.create();
            logORM.insert(objects);
            if (!entries.isEmpty()) {
                LogORM logORM1 = LogORM.create();
                logORM1.insert(entries);
            }
        });
    }


    /**
     * A link row copies the user, op name and op date of its header map, but always gets a blank
     * opdesc; field and dataid identify the changed value.
     */
    private static void addNewEntry(Map<String, Object> map, String field, Long entryId, MainEntityType entryType,
                                    long logId, List<DynamicObject> entries) {
        DynamicObject entry = new DynamicObject(entryType);
        entry.set("logid", logId);
        entry.set("username", map.getOrDefault("username", RequestContext.get().getUserName()));
        entry.set("opname", map.getOrDefault("opname", " "));
        entry.set("opdesc", " ");
        entry.set("opdate", map.getOrDefault("opdate", new Date()));
        entry.set("dataid", entryId);
        entry.set("field", field);
        entries.add(entry);
    }


    /**
     * @param idTypeMap dataId -> log id
     */
    public static Map<Long, TraceInfo> batchQueryTraceInfo(Map<Long, String> idTypeMap) {
        // For each data id, a link found in the entry table wins. The map value is only a fallback
        // header id, parsed as a long, and used when no entry row exists. Entry rows are read in
        // pages of idTypeMap.size(), and data ids whose header is not found are left out of the result.
        LogORM logORM = LogORM.create();
        QFilter qFilter = new QFilter("dataid", "in", idTypeMap.keySet());
        // The page size equals the number of requested data ids. For 3 ids, entry rows are read 3
        // at a time until a short page comes back; an empty map gives page size 0, and the loop
        // stops after one query.
        List<DynamicObject> doc = queryAllPages(logORM, "emr_datatrace_entry", "logid,dataid", new QFilter[]{qFilter}, idTypeMap.size());
        Map<Long, TraceInfo> traceInfoMap = new HashMap<>();
        Map<Long, Long> updateMap = new HashMap<>(16);
        ArrayListMultimap multimap = ArrayListMultimap.create();
        for (DynamicObject object : doc) {
            // Only the first link row met for a data id counts; later rows for the same data id
            // are skipped. The multimap groups data ids by log id, and only its key set is used
            // below.
            if (!updateMap.containsKey(object.getLong("dataId"))) {
                updateMap.put(object.getLong("dataId"), object.getLong("logid"));
                ((ListMultimap) multimap).put(object.getLong("logid"), object.getLong("dataId"));
            }
        }

        // Example: idTypeMap {5:"100", 6:"200"} with one link row (dataid 5, logid 300) gives
        // updateMap {5:300} and logIdSet {300, 200}. The value "100" is never used, and
        // Long.valueOf throws on a non-numeric value only for ids without a link row.
        Set<Long> logIdSet = new HashSet<>(((ListMultimap) multimap).keySet());
        for (Map.Entry<Long, String> entry : idTypeMap.entrySet()) {
            if (!updateMap.containsKey(entry.getKey())) {
                logIdSet.add(Long.valueOf(entry.getValue()));
            }
        }
        QFilter qFilter1 = new QFilter("id", "in", logIdSet);
        // The row limit is the number of distinct header ids, so each requested header can come
        // back once.
        DynamicObjectCollection infos = logORM.query("emr_datatrace",
                "id,username,opname,opdesc,opdate,traceid,eventtype,eventsourceid", qFilter1.toArray(), logIdSet.size(), 0);
        if (!infos.isEmpty()) {
            Map<Long, DynamicObject> infoMap = new HashMap<>(infos.size());
            for (DynamicObject info : infos) {
                // If two rows share an id, the first one returned is kept.
                infoMap.putIfAbsent(info.getLong("id"), info);
            }
            for (Map.Entry<Long, String> entry : idTypeMap.entrySet()) {
                if (updateMap.containsKey(entry.getKey())) {
                    Long logId = updateMap.get(LongUtil.toLong(entry.getKey()));
                    // A data id whose header row is missing gets no entry in the result, just like
                    // one that falls back to an unknown id.
                    if (infoMap.get(logId) != null) {
                        traceInfoMap.put(entry.getKey(), getTraceInfo(infoMap.get(logId)));
                    }
                } else {
                    DynamicObject object = infoMap.get(LongUtil.toLong(entry.getValue()));
                    if (object != null) {
                        traceInfoMap.put(entry.getKey(), getTraceInfo(object));
                    }
                }
            }
        }

        return traceInfoMap;
    }


    /**
     * Looks up the first link row for this data id and field and loads its header. Only when no
     * link row exists is sourceType parsed as a header id. Returns null if the chosen header is
     * not found; a link row whose header is missing does not fall back to sourceType.
     */
    public static TraceInfo getRelationTraceInfo(long dataId, String sourceType, String field) {
        LogORM logORM = LogORM.create();
        QFilter qFilter = new QFilter("dataid", "=", dataId)
                .and("field", "=", field);
        DynamicObjectCollection doc = logORM.query("emr_datatrace_entry", "logid", new QFilter[]{qFilter}, 1, 0);
        DynamicObject info = null;
        if (!doc.isEmpty()) {
            long id = doc.get(0).getLong("logid");
            QFilter qFilter1 = new QFilter("id", "=", id);
            DynamicObjectCollection infos = logORM.query("emr_datatrace",
                    "username,opname,opdesc,opdate,traceid,eventtype,eventsourceid", qFilter1.toArray(), 1, 0);
            if (!infos.isEmpty()) {
                info = infos.get(0);
            }
        } else {
            // Here sourceType is not a type name but a header id held as text, converted by
            // LongUtil.toLong.
            QFilter qFilter1 = new QFilter("id", "=", LongUtil.toLong(sourceType));
            DynamicObjectCollection adds = logORM.query("emr_datatrace",
                    "username,opname,opdesc,opdate,traceid,eventtype,eventsourceid", new QFilter[]{qFilter1}, 1, 0);
            if (!adds.isEmpty()) {
                info = adds.get(0);
            }
        }
        if (info != null) {
            return getTraceInfo(info);
        }
        return null;
    }

    /**
     * Maps header columns onto a TraceInfo: the stored eventtype string is resolved back to an
     * EventTypeEnum, and eventsourceid becomes the object id. getOlapTraceInfo repeats the same
     * mapping inline.
     */
    private static TraceInfo getTraceInfo(DynamicObject info) {
        TraceInfo traceInfo = new TraceInfo();
        traceInfo.setEventType(EventTypeEnum.getEventTypeEnumByType(info.getString("eventtype")));
        traceInfo.setTraceDesc(info.getString("opdesc"));
        traceInfo.setOpDate(info.getDate("opdate"));
        traceInfo.setOpUser(info.getString("username"));
        traceInfo.setOpName(info.getString("opname"));
        traceInfo.setTraceId(info.getString("traceid"));
        traceInfo.setObjectId(info.getLong("eventsourceid"));
        return traceInfo;
    }

    /**
     * Reads every source row whose flogid is the given header id, in pages of PAGE_SIZE, keeping
     * only sourceid.
     */
    public static List<TraceInfoSource> getTraceInfoSource(long logId) {
        QFilter qFilter1 = new QFilter("flogid", "=", logId);
        LogORM logORM = LogORM.create();
        List<DynamicObject> infos = queryAllPages(logORM, "emr_datatracesource", "sourceid", qFilter1.toArray(), PAGE_SIZE);
        List<TraceInfoSource> sources = new ArrayList<>(10);
        for (DynamicObject info : infos) {
            sources.add(new TraceInfoSource(info.getLong("sourceid")));
        }
        return sources;
    }

    /**
     * Reads every link row of the given header in pages of PAGE_SIZE and returns just their data
     * ids.
     */
    public static List<TraceInfoEntry> getTraceInfoEntry(long logId) {
        QFilter qFilter1 = new QFilter("logid", "=", logId);
        LogORM logORM = LogORM.create();
        List<DynamicObject> infos = queryAllPages(logORM, "emr_datatrace_entry", "dataid", qFilter1.toArray(), PAGE_SIZE);
        List<TraceInfoEntry> entries = new ArrayList<>(10);
        for (DynamicObject info : infos) {
            entries.add(new TraceInfoEntry(info.getLong("dataid")));
        }
        return entries;
    }

    /**
     * Repeats the query with start advanced by pageSize each round, and stops on an empty or short
     * page. For example, 2,500 matching rows with pageSize 1000 give pages of 1000, 1000 and 500,
     * and the third ends the loop. A pageSize of zero or less allows a single query only.
     */
    private static List<DynamicObject> queryAllPages(LogORM logORM, String entityName, String selectFields,
                                                     QFilter[] filters, int pageSize) {
        List<DynamicObject> rows = new ArrayList<>(10);
        int start = 0;
        while (true) {
            DynamicObjectCollection page = logORM.query(entityName, selectFields, filters, pageSize, start);
            rows.addAll(page);
            if (pageSize <= 0 || page.isEmpty() || page.size() < pageSize) {
                return rows;
            }
            start += pageSize;
        }
    }


    /**
     * Asks the OLAP log for transactions on this cube cell from a derived period start date, and
     * uses only the first transaction's trace id to find a header by olaptraceid. If no
     * transaction or header matches, the TraceInfo comes back with no fields set.
     */
    public static TraceInfo getOlapTraceInfo(long modelId, String cube, Map<String, String> dimMap, long periodView) {
        LogORM logORM = LogORM.create();
        TraceInfo traceInfo = new TraceInfo();
        String startTime = getStartTime(modelId, dimMap, periodView);
        OlapTraceResult res = OlapOpLogHelper.queryTransactionTraceInfo(modelId, cube, dimMap, startTime, 1, "");
        if (res.getError() != null) {
            // An error containing "FuntionManager_200" is reported as a localized request to
            // upgrade the OLAP store; any other error text is thrown as it is.
            if (res.getError().contains("FuntionManager_200")) {
                throw new KDBizException(ResManager.loadKDString("请升级多维库到8.8.4以上，才支持追溯功能。", "DataTraceHelper_0", "epm-epbs-business", new Object[0]));
            } else {
                throw new KDBizException(res.getError());
            }
        }
        List<TransactionTraceInfo> infoList = res.getInfoList();
        if (!infoList.isEmpty()) {
            Long traceId = infoList.get(0).getTraceId();
            QFilter qFilter1 = new QFilter("olaptraceid", "=", traceId.toString());
            DynamicObjectCollection infos = logORM.query("emr_datatrace",
                    "username,opname,opdesc,opdate,traceid,eventtype,eventsourceid", qFilter1.toArray(), 1, 0);
            if (!infos.isEmpty()) {
                DynamicObject info = infos.get(0);
                traceInfo.setEventType(EventTypeEnum.getEventTypeEnumByType(info.getString("eventtype")));
                traceInfo.setTraceDesc(info.getString("opdesc"));
                traceInfo.setOpDate(info.getDate("opdate"));
                traceInfo.setOpUser(info.getString("username"));
                traceInfo.setOpName(info.getString("opname"));
                traceInfo.setTraceId(info.getString("traceid"));
                traceInfo.setObjectId(info.getLong("eventsourceid"));
            }

        }
        return traceInfo;
    }

    /**
     * The Period member comes from dimMap, resolved in periodView, or in the model's default
     * Period view when periodView is 0. Its start month and day, with the year taken from dimMap
     * under the Year dimension's number, give the start date. For example, Year "2024" and a
     * period starting on month 4, day 1 give 2024-04-01. If no member is found, today is used.
     */
    private static String getStartTime(long modelId, Map<String, String> dimMap, long periodView) {
        String period = dimMap.get(DimTypeEnum.Period.name());
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        long viewId = periodView == 0 ? epbsModelCache.getDefaultView(DimTypeEnum.Period.name()).getId() : periodView;
        List<MemberBean> members = EpbsMemberCacheHelper.get(modelId, DimTypeEnum.Period.name())
                .getMembers(viewId, Collections.singletonList(period));
        String queryDate;
        if (!members.isEmpty()) {
            List<DimensionBean> dimTypeEnum = epbsModelCache.getDimensionsByDimType(DimTypeEnum.Period);
            DynamicObject periodObj = QueryServiceHelper.queryOne(dimTypeEnum.get(0).getDimType().getBaseMemberModel(),
                    "startyear,startmonth,startday,endyear,endmonth,endday", new QFilter[]{
                            new QFilter("id", "=", members.get(0).getBaseMemberBean().getId())});
            Date startDate ;
            try {
                String yearNum = epbsModelCache.getDimensionsByDimType(DimTypeEnum.Year).get(0).getNumber();
                int year = Integer.parseInt(dimMap.get(yearNum));
                int startMonth = periodObj.getInt("startmonth");
                int startDay = periodObj.getInt("startday");
                startDate = calcDate(year, startMonth, startDay);
            } catch (Exception e) {
                // Any failure here falls back to today. That covers a non-numeric year, a missing
                // period record and an impossible day such as April 31.
                startDate = new Date();
            }
            queryDate = DateTimeUtils.format(startDate);
            //如果当前时间小于计算的开始时间，则查询起始时间取为本年的1月1日
            Date now = new Date();
            if (startDate.compareTo(now) > 0) {
                int queryYear = DateTimeUtils.getYear(now);
                Calendar instance = Calendar.getInstance();
                // Only year, month and day are set, so the time of day stays as it is now.
                instance.set(queryYear, 0, 1);
                queryDate = DateTimeUtils.format(instance.getTime());
            }
        } else {
            queryDate = DateTimeUtils.format(new Date());
        }
        return queryDate;
    }

    /**
     * February 29 in a non-leap year becomes February 28; any other invalid month or day throws.
     * The result is local midnight in the system default zone.
     */
    private static Date calcDate(int year, int month, int day) {
        if (month == 2 && day == 29) {
            if (!isLeapYear(year)) {
                day = 28;
            }
        }
        LocalDate localDate = LocalDate.of(year, month, day);
        ZonedDateTime zonedDateTime = localDate.atStartOfDay(ZoneId.systemDefault());
        Instant instant = zonedDateTime.toInstant();
        final Date res = Date.from(instant);
        return res;
    }

    /**
     * Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
     */
    public static boolean isLeapYear(int year) {
        //能被4整除，不能被100整除
        //能被400整除
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }
}

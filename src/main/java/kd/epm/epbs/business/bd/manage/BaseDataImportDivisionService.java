/*
 * Imports spreadsheet rows into epbs_basedata records in parallel pages. execute loads the
 * workbook, splits its rows into pages of INTERVAL rows and runs getBasicData for each page on the
 * common thread pool, then waits on a latch until every page task has ended. Each page builds one
 * new record per row through createDataSet, which validates the row and registers its keys in a
 * set shared by all pages. filterData then matches the page against stored records so that
 * existing ones are updated instead of inserted, and the page is saved in one batch. Row failures
 * go into one concurrent map keyed by row index, which execute turns into the fail count and a
 * JSON message.
 */
package kd.epm.epbs.business.bd.manage;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * 基础资料导入服务类。
 *  1.解析excel数据;
 *  2.生成基础资料对象或对象集合;
 *  3.保存到数据库;
 *  主线程/子线程并发执行。
 *
 */
public class BaseDataImportDivisionService {
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BaseDataImportDivisionService.class);

    /**
     * Number of rows handled by one page task; it also sets the page offsets and the capacity
     * hints of the per-page collections.
     */
    private static final Integer INTERVAL = 5000;
    /**
     * Static, so one lock guards createDataSet for every page and every concurrent import in the
     * process; it serializes updates to the shared key set passed in as pkSet, which is a plain
     * HashSet.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * 执行。
     *
     * @param divisionResetInput DivisionBaseDataInput
     * @param taskConsumer Consumer
     * @return DivisionBaseDataResult
     * @throws Exception []
     */
    public static DivisionBaseDataResult execute(DivisionBaseDataInput divisionResetInput,
                                                 Consumer<TaskMessage> taskConsumer, Double allModuleTaskIns) throws Exception {
        // The success count in the result is the number of rows read minus failed rows; the first
        // exception thrown by any page task is rethrown here after all pages have ended.
        long start = System.currentTimeMillis();
        DivisionBaseDataResult result = new DivisionBaseDataResult();
        // Fills the input's workbook data, which is read just below; a null workbook or an empty
        // row list gives a result with zero counts.
        ManageImportHelper.createWorkBookData(divisionResetInput.getUrl(), divisionResetInput);

        // Keyed by zero-based row index, so a row holds at most one failure message and
        // failMap.size() is the failed-row count.
        ConcurrentHashMap<Integer, String> failMap = new ConcurrentHashMap<>(12);
        ModelEntryGrid modelEntryGrid = divisionResetInput.getModelEntryGrid();
        ModelCustomSelectField customSelectFieldModel = ManageHelper.getCustomSelectFieldModel(modelEntryGrid.getObjectId().toString(), modelEntryGrid.getName());
        // excel数据对象
        WorkBookData workBookData = divisionResetInput.getWorkBookData();
        // Shared by all page tasks to detect duplicate primary-key values and source ids across
        // the whole file, not only within one page; it is only touched under the static lock.
        Set<String> pkSet = Sets.newHashSetWithExpectedSize(16);
        AtomicInteger rowCount = new AtomicInteger();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // One timestamp for the whole import; createDataSet offsets it per row.
        Date now = TimeServiceHelper.now();
        if (workBookData != null) {
            List<Map<Integer, String>> rows = workBookData.getRows();
            if (rows != null && rows.size() > 0) {
                int totalNumber = rows.size();
                int count = 1;
                if (totalNumber > INTERVAL) {
                    // Ceiling division: 12001 rows give 12001 % 5000 = 2001 > 0, so 2 + 1 = 3
                    // pages; 10000 rows give exactly 2; 5000 rows or fewer stay at one page.
                    count = totalNumber % INTERVAL > 0 ? ((totalNumber / INTERVAL) + 1) : (totalNumber / INTERVAL);
                }
                //进度 按每5000数 分配
                Double moduleTaskIns = allModuleTaskIns / count;
                //基础资料根据其数量5000拆分任务，加入线程池，等待线程池执行完毕后主线程再往下执行。
                CountDownLatch latch = new CountDownLatch(count);
                // compareAndSet only succeeds while the reference is null, so only the first
                // failure is kept and the caller sees one exception even if several pages fail.
                AtomicReference<Exception> taskError = new AtomicReference<>();
                for (int i = 0; i < count; i++) {
                    // Effectively final copy of the loop index so the lambda can capture it.
                    int page = i;
                    EpbsThreadPools.commonExecute(() -> {
                        try {
                            getBasicData(rows, modelEntryGrid, page, failMap, pkSet, customSelectFieldModel, rowCount, taskConsumer, moduleTaskIns, userId, now);
                        } catch (Exception e1) {
                            logger.error("BaseDataImportDivisionService execute error", e1);
                            taskError.compareAndSet(null, e1);
                            // The caller learns of the failure through taskError, which is read
                            // after the latch opens.
                            throw new KDException(e1, BosErrorCode.systemError);
                        } finally {
                            // Counting down in finally lets the latch reach zero even when a page
                            // throws; otherwise await would block forever.
                            latch.countDown(); //任务完成或异常，latch--
                            // Each ended page, failed or not, reports its share allModuleTaskIns /
                            // count of progress, so the shares of all pages add up to
                            // allModuleTaskIns.
                            if (taskConsumer != null) {
                                taskConsumer.accept(new TaskMessage(moduleTaskIns, ""));
                            }
                        }
                    });
                }
                try {
                    latch.await();  //阻塞，等待 latch 变为0，才会继续执行
                } catch (InterruptedException e) {
                    logger.error("BaseDataImportDivisionService execute  Interrupted", e);
                }
                if (taskError.get() != null) {
                    throw taskError.get();
                }
            }
        }
        // Drops the parsed rows from the input before the input is attached to the result.
        divisionResetInput.setWorkBookData(null);
        int failCount = failMap.size();
        int total = rowCount.get();
        result.setInput(divisionResetInput);
        result.setFail(SerializationUtils.toJsonString(failMap));
        result.setFailCount(failCount);
        // Rows that fail validation or point at a missing source record count as failures; every
        // other row read counts as a success, including rows dropped because all their custom
        // cells were blank.
        result.setSuccessCount(total - failCount);
        logger.debug(String.format("%s--epbs--BaseDataImportDivisionService--spentime-->%dms", Thread.currentThread().getName(), System.currentTimeMillis() - start));
        return result;
    }

    /**
     * 基础资料读取数据库，并保存。
     *
     * @param rows List
     * @param modelEntryGrid ModelEntryGrid
     * @param page Integer
     * @param failMap ConcurrentHashMap
     * @param pkSet Set
     * @param customSelectFieldModel ModelCustomSelectField
     * @param rowCount AtomicInteger
     */
    private static void getBasicData(List<Map<Integer, String>> rows, ModelEntryGrid modelEntryGrid, int page,
                                     ConcurrentHashMap<Integer, String> failMap, Set<String> pkSet,
                                     ModelCustomSelectField customSelectFieldModel, AtomicInteger rowCount,
                                     Consumer<TaskMessage> taskConsumer, Double moduleTaskIns, long userId, Date now) {
        // Processes rows from page * INTERVAL up to the next page boundary or the end of the list,
        // then matches and saves them in one batch; page 2 of 12001 rows covers indexes 10000 to
        // 12000.
        int startPage = page * INTERVAL;
        String pkFiled = "";
        List<String> actualField = customSelectFieldModel.getActualField();
        Map<Object, DynamicObject> map = Maps.newHashMapWithExpectedSize(INTERVAL);
        String customSelectFields = modelEntryGrid.getCustomSelectFields();
        String selectFields = modelEntryGrid.getSelectFields();
        // Blank field lists become empty arrays, so the column arithmetic in createDataSet still
        // works with zero fields.
        String[] customSplit = StringUtils.isNotBlank(customSelectFields) ? customSelectFields.split(",") : new String[0];
        String[] selectSplit = StringUtils.isNotBlank(selectFields) ? selectFields.split(",") : new String[0];
        // 使用sourceid,主数据时filter以此作为条件
        HashSet<Long> sourceIdSet = Sets.newHashSetWithExpectedSize(INTERVAL);
        // 自定义字段全部为空的sourceid集合
        HashSet<Long> fullSourceIdSet = Sets.newHashSetWithExpectedSize(100);
        // 使用主键字段,非主数据时filter以此作为条件
        HashSet<String> pkIdSet = Sets.newHashSetWithExpectedSize(INTERVAL);
        // Maps each source id back to its row index so filterData can report a missing source
        // record against the right row.
        Map<Long, Integer> sourceIdMap = Maps.newHashMapWithExpectedSize(INTERVAL);
        for (int i = 0; i < INTERVAL; i++) {
            // Zero-progress message sent on every loop pass, before the bounds check.
            if (taskConsumer != null) {
                taskConsumer.accept(new TaskMessage(0d, ""));
            }
            int realCount = i + startPage;
            if (realCount > (rows.size() - 1)) {
                break;
            }
            Map<Integer, String> integerStringMap = rows.get(realCount);
            // Counted even for rows that later fail, since the success count is this total minus
            // failures.
            rowCount.incrementAndGet();

            // A failing row returns null and is left out of the page map; its message is already
            // in failMap.
            String pkFiledData = createDataSet(integerStringMap, modelEntryGrid, realCount, customSplit, selectSplit, customSelectFieldModel, failMap, pkSet, sourceIdSet, sourceIdMap, pkIdSet, fullSourceIdSet, userId, now, map);
            // Keeps the first primary-key field name met in the page; filterData uses it to look
            // up stored records.
            if (StringUtils.isNotBlank(pkFiledData) && StringUtils.isBlank(pkFiled)) {
                pkFiled = pkFiledData;
            }
        }
        // Must run before the save: it drops rows that should not be written and swaps matched
        // rows for loaded stored records so that the save updates them.
        filterData(sourceIdSet, modelEntryGrid, sourceIdMap, failMap, actualField, pkIdSet, pkFiled, fullSourceIdSet, userId, now, map);
        if (taskConsumer != null) {
            taskConsumer.accept(new TaskMessage(0d, ""));
        }
        Collection<DynamicObject> values = map.values();
        if (values.size() > 0) {
            // One batch save per page; the map holds new objects for unmatched rows and loaded
            // records for matched rows.
            SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
        }
    }

    /**
     *  基础资料主数据属性合并。
     *
     *  1.创建epbs_basedata动态对象；
     *  2.验证基础资料excel数据；
     *  3.基础资料属性合并
     *
     *  根据customSelectFields设置属性 b0,b1...
     * @param integerStringMap Map
     * @param modelEntryGrid  ModelEntryGrid
     * @param i Integer
     * @param customSplit String
     * @param selectSplit String
     * @param customSelectFieldModel ModelCustomSelectField
     * @param failMap Map
     * @param pkSet Set
     * @param sourceIdSet HashSet
     * @param sourceIdMap Map
     * @param pkIdSet HashSet
     * @param fullSourceIdSet Set
     * @param map Map
     * @return String
     */
    private static String createDataSet(Map<Integer, String> integerStringMap, ModelEntryGrid modelEntryGrid, int i,
                                        String[] customSplit, String[] selectSplit,
                                        ModelCustomSelectField customSelectFieldModel, Map<Integer, String> failMap,
                                        Set<String> pkSet, HashSet<Long> sourceIdSet, Map<Long, Integer> sourceIdMap,
                                        HashSet<String> pkIdSet, HashSet<Long> fullSourceIdSet, long userId, Date now, Map<Object, DynamicObject> map) {
        // Builds one epbs_basedata object from a row and returns the stored name of the
        // primary-key field it met, or null when the row fails. Adding the row index in
        // milliseconds gives each row a distinct time: row 37 gets now plus 37 ms.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.MILLISECOND, i);
        String pkFiled = "";
        List<String> mustinputList = modelEntryGrid.getMustinputList();
        List<String> isprimarykeyList = modelEntryGrid.getIsprimarykeyList();
        List<String> actualField = customSelectFieldModel.getActualField();
        List<String> showField = customSelectFieldModel.getShowField();
        boolean flag = false;
        DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("epbs_basedata");
        dataSet.set("id", GlobalIdUtil.genGlobalLongId());
        String idCellValue = integerStringMap.get(1);
        String entityName = modelEntryGrid.getEntityName();
        List<String> showFields = modelEntryGrid.getShowFields();
        // Column 1 holds the source id when an entity name is set, so custom columns shift by one
        // more: with 3 select fields and an entity name, b0 is read from column 0 + 3 + 2 = 5 and
        // b1 from column 6.
        int interval = 1;
        if (!StringUtils.isBlank(entityName)) {
            interval = 2;
        }
        // Held across all checks and writes so the check-and-add on the shared pkSet is atomic
        // across pages; the early returns still release it through finally.
        lock.lock();
        try {
            for (int s = 0; s < customSplit.length; s++) {
                String field = "b" + s;
                int col = s + selectSplit.length + interval;
                String cellValue = integerStringMap.get(col);
                if (mustinputList.indexOf(field) != -1 && StringUtils.isBlank(cellValue)) {
                    // The display name is read at selectSplit.length + s because showFields lists
                    // select fields before custom fields.
                    String failInfo = String.format(ResManager.loadKDString("“%s”为必填字段。", "BaseDataImportDivisionService_3", "epm-epbs-business", new Object[0]), showFields.get(selectSplit.length + s));
                    failMap.put(i, failInfo);
                    return null;
                }
                if (isprimarykeyList.indexOf(field) != -1) {
                    // The field code maps to its stored column name through the same index in
                    // showField and actualField.
                    pkFiled = actualField.get(showField.indexOf(field));
                    // Key values get the prefix "p" and source ids the prefix "s", so the two
                    // kinds never collide in the shared set; a null cell adds null itself, so a
                    // second row with an empty key cell also fails as a duplicate.
                    if (!pkSet.add(cellValue == null ? null : "p" + cellValue)) {
                        String failInfo = String.format(ResManager.loadKDString("主键字段值\"%s\"不能重复。", "BaseDataImportDivisionService_4", "epm-epbs-business", new Object[0]), cellValue);
                        failMap.put(i, failInfo);
                        return null;
                    }
                    pkIdSet.add(cellValue);
                }
                String selectFiles = actualField.get(showField.indexOf(field));
                // flag stays false only when every custom cell of the row is blank.
                if (!StringUtils.isBlank(cellValue)) {
                    flag = true;
                }
                dataSet.set(selectFiles, cellValue);
            }
            if (!StringUtils.isBlank(entityName) && StringUtils.isNotBlank(idCellValue)) {
                // A non-numeric id cell throws here, which fails the whole page task and so the
                // whole import.
                Long sourceid = Long.parseLong(idCellValue);
                if (!pkSet.add("s" + sourceid)) {
                    String failInfo = ResManager.loadKDString("基础资料不能重复。", "BaseDataImportDivisionService_5", "epm-epbs-business", new Object[0]);
                    failMap.put(i, failInfo);
                    return null;
                }
                dataSet.set("sourceid", sourceid);
                sourceIdSet.add(sourceid);
                sourceIdMap.put(sourceid, i);
                // Records rows that carry a source id but no custom values; filterData drops them
                // when the source exists.
                if (!flag) {
                    fullSourceIdSet.add(sourceid);
                }
            }
            dataSet.set("type", "2");
            dataSet.set("catalogid", modelEntryGrid.getCatalogId());
            dataSet.set("objectid", modelEntryGrid.getObjectId());
            dataSet.set("creator", userId);
            dataSet.set("createtime", calendar.getTime());
            dataSet.set("modifier", userId);
            dataSet.set("modifytime", calendar.getTime());
            // With an entity name the page map is keyed by source id, otherwise by the primary-key
            // value; a row with neither an entity name nor a primary-key field is not put in the
            // map and so is not saved.
            if (!StringUtils.isBlank(entityName)) {
                map.put(dataSet.get("sourceid"), dataSet);
                return pkFiled;
            }
            if (StringUtils.isNotBlank(pkFiled)) {
                map.put(dataSet.get(pkFiled), dataSet);
            }
            return pkFiled;
        } finally {
            lock.unlock();
        }
    }

    /**
     *  获取更新数据。
     *
     *  从数据库查询到已有数据时，用导入的actualField字段值更新该数据。
     * @param sourceIdSet HashSet
     * @param modelEntryGrid ModelEntryGrid
     * @param sourceIdMap Map
     * @param failMap ConcurrentHashMap
     * @param actualField List
     * @param pkIdSet HashSet
     * @param pkFiled String
     * @param fullSourceIdSet Set
     * @param userId long
     * @param now Date
     * @param map Map
     */
    private static void filterData(HashSet<Long> sourceIdSet, ModelEntryGrid modelEntryGrid,
                                   Map<Long, Integer> sourceIdMap, ConcurrentHashMap<Integer, String> failMap,
                                   List<String> actualField, HashSet<String> pkIdSet, String pkFiled,
                                   HashSet<Long> fullSourceIdSet, long userId, Date now,
                                   Map<Object, DynamicObject> map) {
        // Reconciles the page map with stored data in one of two modes: by source id when any row
        // carried one, otherwise by the primary-key field. The calendar holds the time of this
        // call, not the shared import time, and becomes the modifytime of updated records.
        Calendar calendar = Calendar.getInstance();
        if (sourceIdSet.size() > 0) {
            QFilter filter = new QFilter("id", "in", sourceIdSet);
            String name = modelEntryGrid.getEntityName();
            // Source ids that exist in the source entity named by the grid.
            List<Long> collect = QueryServiceHelper.query(name, "id", filter.toArray())
                    .stream().map(c -> c.getLong("id")).collect(Collectors.toList());
            Set<Long> fullCollect = fullSourceIdSet.stream().filter(c -> collect.contains(c)).collect(Collectors.toSet());
            if (map.size() > 0) {
                // Rows whose source exists but whose custom cells are all blank are removed, so
                // they neither create nor change a record.
                map.keySet().removeIf(key -> fullCollect.contains(key));
            }
            List<Long> filterSource = sourceIdSet.stream().filter(c -> !collect.contains(c)).collect(Collectors.toList());
            if (filterSource.size() > 0) {
                filterSource.forEach(c -> {
                    Integer integer = sourceIdMap.get(c);
                    // Reported against the row found through sourceIdMap; the row is also removed
                    // from the map below so nothing is saved for it.
                    failMap.put(integer, ResManager.loadKDString("该基础资料信息不存在。", "BaseDataImportDivisionService_2", "epm-epbs-business", new Object[0]));
                });
                // 移除不存在的基础资料
                if (map.size() > 0) {
                    map.keySet().removeIf(key -> filterSource.contains(key));
                }
            }
            // Stored records of this object that already point at one of the page's source ids.
            filter = new QFilter("sourceid", "in", sourceIdSet).and(new QFilter("objectid", "=", modelEntryGrid.getObjectId()));
            List<Long> idCollect = QueryServiceHelper.query("epbs_basedata", "id", filter.toArray())
                    .stream().map(c -> c.getLong("id")).collect(Collectors.toList());
            DynamicObject[] load = BusinessDataServiceHelper.load(idCollect.toArray(), EntityMetadataCache.getDataEntityType("epbs_basedata"));
            if (load != null) {
                for (int i = 0; i < load.length; i++) {
                    DynamicObject loadDataSet = load[i];
                    long sourceid = loadDataSet.getLong("sourceid");
                    // Only rows still in the map are merged: copying the actualField values onto
                    // the loaded record and putting it under the same key replaces the new object,
                    // so the save updates the stored record instead of inserting a second one.
                    DynamicObject dynamicObject = map.get(sourceid);
                    if (dynamicObject != null) {
                        // 用excel中的字段值覆盖已有数据
                        actualField.forEach(c -> {
                            loadDataSet.set(c, dynamicObject.get(c));
                        });
                        loadDataSet.set("modifier", userId);
                        loadDataSet.set("modifytime", calendar.getTime());
                        map.put(sourceid, loadDataSet);
                    }
                }
            }
        } else {
            // Without source ids, matching needs both the collected key values and the key field
            // name taken from the first row that had one.
            if (pkIdSet.size() > 0 && StringUtils.isNotBlank(pkFiled)) {
                QFilter filter = new QFilter("objectid", "=", modelEntryGrid.getObjectId());
                // Reads every stored record of the object with its key field and filters them by
                // the page's key values in memory.
                List<Long> collect = QueryServiceHelper.query("epbs_basedata", "id," + pkFiled, filter.toArray())
                        .stream().filter(c -> pkIdSet.contains(c.getString(pkFiled)))
                        .map(c -> c.getLong("id")).collect(Collectors.toList());
                DynamicObject[] load = BusinessDataServiceHelper.load(collect.toArray(), EntityMetadataCache.getDataEntityType("epbs_basedata"));
                if (load != null) {
                    for (int i = 0; i < load.length; i++) {
                        DynamicObject loadDataSet = load[i];
                        String pkFiledData = loadDataSet.getString(pkFiled);
                        // Same merge as in the source-id branch, keyed by the primary-key value;
                        // stored records whose value is not in the page map stay unchanged.
                        DynamicObject dynamicObject = map.get(pkFiledData);
                        if (dynamicObject != null) {
                            // 用excel中的字段值覆盖已有数据
                            actualField.forEach(c -> {
                                loadDataSet.set(c, dynamicObject.get(c));
                            });
                            loadDataSet.set("modifier", userId);
                            loadDataSet.set("modifytime", calendar.getTime());
                            map.put(pkFiledData, loadDataSet);
                        }
                    }
                }
            }
        }
    }
}

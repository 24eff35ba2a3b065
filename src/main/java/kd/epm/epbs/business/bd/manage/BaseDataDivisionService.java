/*
 * Exports a model's base data to an xlsx workbook and returns the URL of the written file. execute
 * builds the header row and a shared sheet list, then splits the rows into pages of 10000. It runs
 * one pool task per page, waits on a latch, rethrows the first page error, adds the base-data
 * object part and writes the file. Each page task goes through createBasicData, which queries
 * either the named entity plus its custom fields from epbs_basedata, or epbs_basedata alone for a
 * custom model. Rows are then filled under one static lock, and progress goes to the optional
 * consumer.
 */
package kd.epm.epbs.business.bd.manage;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.ImportAndExportUtil;
import kd.epm.epbs.common.util.QueryByPageServiceHelper;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * @description 基础资料导出:分页填充基础资料数据及自定义模型数据，无数据时生成空白文件
 */
public class BaseDataDivisionService {

    /**
     * Static, so it is shared by all exports in the JVM: page tasks of every export fill rows one
     * page at a time, which serialises writes to the shared sheet list and the streaming workbook.
     */
    private final static ReentrantLock lock = new ReentrantLock();
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BaseDataDivisionService.class);
    /**
     * Rows per page, used both to count the page tasks and as the page size of each query.
     */
    private static final Integer INTERVAL = 10000;

    /**
     * Serves as the SXSSF row access window, which is the number of rows kept in memory per sheet
     * before flushing. It is also passed to createSheetData, and MAXPAGE - 1 is passed to getRows
     * for every data row.
     */
    static int MAXPAGE = 100001;

    public static DivisionBaseDataResult execute(DivisionBaseDataInput divisionResetInput, Consumer<TaskMessage> taskConsumer, Double allModuleTaskIns) {
        ModelEntryGrid modelEntryGrid = divisionResetInput.getModelEntryGrid();

        DivisionBaseDataResult result = new DivisionBaseDataResult();
        // totalNumber sizes the sheets and decides whether any page tasks run at all.
        int totalNumber = ManageHelper.setTotal(modelEntryGrid);

        long start = System.currentTimeMillis();
        try (SXSSFWorkbook wb = new SXSSFWorkbook(MAXPAGE)) {
            XSSFCellStyle headCellStyle = ManageImportHelper.getHeadCellStyle(wb, IndexedColors.BLACK.getIndex());
            XSSFCellStyle cellStyle = ManageImportHelper.getCellStyle(wb);
            XSSFCellStyle lockCellStyle = ManageImportHelper.getLockCellStyle(wb);
            // sheetList 在各分页任务间共享，latch.await() 执行完后数据已填充
            List<String> showHeadList = modelEntryGrid.getShowFields();
            String entityName = modelEntryGrid.getEntityName();
            List<SXSSFSheet> sheetList = new ArrayList<>();
            List<String> hideList = new ArrayList<>();
            // 添加序号列
            showHeadList.add(0, ResManager.loadKDString("序号", "BaseDataDivisionService_1", "epm-epbs-business"));
            // 序号列宽度
            List<String> widthList = Lists.newArrayListWithExpectedSize(2);
            // Width 10 belongs to the sequence column; a second width is added only when the id
            // column exists.
            widthList.add("10");
            // 添加基础资料id 导入时有使用
            if (StringUtils.isNotBlank(entityName)) {
                // The id column exists only for entity-backed models, which matches fillingData
                // writing the id to cell index 1 and fields from index 2, while custom models
                // start their fields at index 1.
                showHeadList.add(1, ResManager.loadKDString("基础资料id", "BaseDataDivisionService_2", "epm-epbs-business"));
                // 基础资料id列宽度
                widthList.add("30");
            }

            // header
            ManageImportHelper.createSheetData(totalNumber, wb, sheetList, showHeadList, headCellStyle, hideList, MAXPAGE, widthList);
            // data
            if (totalNumber > 0) {
                int count = 1;
                if (totalNumber > INTERVAL) {
                    // Ceiling division: 25000 rows gives 2 full pages plus a remainder, so 3
                    // tasks. Any total up to 10000 keeps count at 1.
                    count = totalNumber % INTERVAL > 0 ? (totalNumber / INTERVAL + 1) : totalNumber / INTERVAL;
                }
                // Each task counts down in its finally block, so await returns even when a page
                // fails.
                CountDownLatch latch = new CountDownLatch(count);
                // compareAndSet keeps only the first failure; later failures are only logged.
                AtomicReference<Exception> pageError = new AtomicReference<>();

                // Splits the progress share evenly across pages: 0.6 over 3 pages reports 0.2 as
                // each task ends.
                Double moduleTaskIns = allModuleTaskIns/count;
                for (int i = 0; i < count; i++) {
                    final int page = i;
                    EpbsThreadPools.commonExecute(() -> {
                        try {
                            createBasicData(modelEntryGrid, page, INTERVAL, sheetList,cellStyle,lockCellStyle,taskConsumer);
                        } catch (Exception e) {
                            logger.error("BaseDataDivisionService execute error", e);
                            pageError.compareAndSet(null, e);
                            // This throw stays on the pool thread; execute learns of the failure
                            // only through pageError.
                            throw new KDException(e, BosErrorCode.systemError);
                        } finally {
                            latch.countDown();
                            if(taskConsumer!=null) {
                                taskConsumer.accept(new TaskMessage(moduleTaskIns,""));
                            }

                        }
                    });

                }
                try {
                    // Blocks until every page task has written its rows, which must happen before
                    // the object part is added and the file is written.
                    latch.await();
                    if (pageError.get() != null) {
                        // A KDException is rethrown unchanged; any other exception is wrapped with
                        // a system error code.
                        throw pageError.get() instanceof KDException ? (KDException) pageError.get() : new KDException(pageError.get(), BosErrorCode.systemError);
                    }
                    ManageImportHelper.createBasicDataObject(wb, divisionResetInput.getId(),headCellStyle);

                    result.setUrl( ImportAndExportUtil.writeFile(wb, divisionResetInput.getFileName()));

                } catch (InterruptedException e) {
                    // On interruption the error is only logged, so no URL is set and the result is
                    // returned without one.
                    logger.error("BaseDataDivisionService execute  Interrupted", e);
                }
            }else{
                if(taskConsumer!=null) {
                    // With no rows, the whole progress share is reported at once and the file
                    // keeps only the header row.
                    taskConsumer.accept(new TaskMessage(allModuleTaskIns,""));
                }
                //无数据打印一个空白
                ManageImportHelper.createBasicDataObject(wb, divisionResetInput.getId(),headCellStyle);

                result.setUrl( ImportAndExportUtil.writeFile(wb, divisionResetInput.getFileName()));
            }
        } catch (IOException ex) {
            // Wraps an I/O failure, such as one from closing the workbook at the end of
            // try-with-resources, as a system error.
            throw new KDException(ex, BosErrorCode.systemError);
        }

        logger.debug(String.format("%s--epbs--BaseDataDivisionService--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis()-start)));

        result.setInput(divisionResetInput);
        return result;
    }


    /**
     * 创建基础资料填充
     */
    public static void createBasicData(ModelEntryGrid entryGridModel, int page, int pageRow, List<SXSSFSheet> sheetList,
                                       XSSFCellStyle cellStyle, XSSFCellStyle lockCellStyle,Consumer<TaskMessage> taskConsumer) {

        String entityName = entryGridModel.getEntityName();

        String customSelectFields = entryGridModel.getCustomSelectFields();
        // 添加基础资料非自定义字段
        if (!StringUtils.isBlank(entityName)) {
            // An empty filter array leaves the page query unfiltered.
            QFilter[] filters = new QFilter[]{};
            if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
                QFilter qFilter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
                filters = qFilter.toArray();
            }
            String selectFields = entryGridModel.getSelectFields();


            // 导出的时候也需要id
            DynamicObjectCollection dynamicObjects;
            try {
                // id is appended because the rows, the hidden id cell and the custom lookup are
                // all keyed by it. Any query failure becomes a user-facing error that carries the
                // original message.
                dynamicObjects = QueryByPageServiceHelper.queryByPage(entityName, selectFields + ",id", filters, entryGridModel.getOrderBys(), page, pageRow);
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("查询失败，请正确设置字段后再试。失败原因：“%s”", "BaseDataDivisionService_3", "epm-epbs-business"), e.getMessage()));
            }
            // Holds only this page's ids, so the custom query below covers exactly the same rows.
            List<Long> collect = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            // 从 epbs_basedata 中获取自定义字段数据
            Map<String, DynamicObject> customMap = Maps.newHashMapWithExpectedSize(collect.size());
            if(!StringUtils.isBlank(customSelectFields)){
                // Custom rows are matched by sourceid and restricted to the grid's object id. If
                // two rows share a sourceid, the later one overwrites the earlier one in the map.
                DynamicObjectCollection customBys = QueryServiceHelper.query("epbs_basedata", customSelectFields+",sourceid,type", new QFilter("sourceid", "in", collect).and(new QFilter("objectid", "=", entryGridModel.getObjectId())).toArray());
                customBys.forEach(c-> customMap.put(c.getString("sourceid"),c));
            }

            fillingData(dynamicObjects, customMap, entryGridModel, page, pageRow, sheetList, cellStyle, lockCellStyle,taskConsumer);

        } else {
            // 自定义模型处理
            createCustomData(entryGridModel, page, pageRow, sheetList, cellStyle, lockCellStyle,taskConsumer);
        }
    }


    /**
     * 导出 非自定义 数据
     *
     * @param dynamicObjects  基础资料动态对象集合
     * @param customMap       自定义资料动态对象集合
     * @param entryGridModel  模型基础配置
     * @param page            页号
     * @param sheetList       sheetList
     */
    private static void fillingData(DynamicObjectCollection dynamicObjects, Map customMap, ModelEntryGrid entryGridModel,
                                    int page, int pageRows, List<SXSSFSheet> sheetList, XSSFCellStyle cellStyle,
                                    XSSFCellStyle lockCellStyle,Consumer<TaskMessage> taskConsumer) {
        // A null collection writes nothing, and the caller's finally still counts the page down.
        if (dynamicObjects == null) {
            return;
        }
        String selectFields = entryGridModel.getSelectFields();
        String customSelectFields = entryGridModel.getCustomSelectFields();

        Map<String, HashMap<String, String>> conversionMap = entryGridModel.getConversionMap();

        String[] split = selectFields.split(",");
        int realPage = MAXPAGE-1;
        // All page tasks write into the same sheets, so one page at a time creates and fills its
        // rows.
        lock.lock();
        try {
            int i = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {

                if(taskConsumer != null) {
                    // Sends a zero-weight message per row; the progress value itself advances only
                    // when the whole page ends.
                    taskConsumer.accept(new TaskMessage(Double.valueOf(0),""));
                }

                String id = dynamicObject.getString("id");
                // Absolute row number counted from 1: with 10000 rows per page, the fourth row of
                // page 2 is 2*10000+3+1 = 20004.
                int startPage = page * pageRows + i + 1;
                SXSSFRow xssfRow = ManageImportHelper.getRows(startPage, realPage, sheetList, lockCellStyle, true);
                for (int n = 0; n < split.length; n++) {
                    String name = split[n];
                    String value = dynamicObject.getString(name);
                    // Each raw value passes through the grid's conversion map for that field
                    // before it is written.
                    String realValue = ManageHelper.getRealValue(value, conversionMap, name);
                    // Standard fields start at index 2, after the sequence column and the id
                    // column in the header.
                    SXSSFCell cell = xssfRow.createCell(n + 2);
                    cell.setCellValue(realValue);
                    cell.setCellStyle(lockCellStyle);
                }
                // 增加一列隐藏id
                SXSSFCell hideCell = xssfRow.createCell(1);
                hideCell.setCellValue(id);
                hideCell.setCellStyle(lockCellStyle);
                // 基础资料的自定义字段。
                String[] csplit = StringUtils.isNotBlank(customSelectFields) ? customSelectFields.split(",") : new String[0];
                for (int n = 0; n < csplit.length; n++) {
                    String name = csplit[n];
                    // Custom fields follow the standard ones: with 3 selected fields, the first
                    // custom field lands at index 5.
                    SXSSFCell cell = xssfRow.createCell(split.length + 2 + n);
                    cell.setCellStyle(cellStyle);
                    // A row with no matching custom record still gets styled cells, but they stay
                    // empty.
                    if(!customMap.isEmpty()){
                        DynamicObject cdynamicObject = (DynamicObject) customMap.get(id);
                        if(cdynamicObject !=null) {
                            cell.setCellValue(cdynamicObject.getString(name));
                        }
                    }
                }

                i++;
            }
        }catch (Throwable ex){
            // Any failure, including one from getRows, becomes a KDBizException carrying only the
            // message, and finally still releases the lock.
            throw new KDBizException(ex.getMessage());
        }finally {
            lock.unlock();
        }

    }

    /**
     * 自定义模型导出的数据
     *
     * @param entryGridModel 模型基础配置
     * @param page           页号
     * @param pageRow        每页数据量
     * @param sheetList      sheetList
     */
    private static void createCustomData(ModelEntryGrid entryGridModel, int page, int pageRow, List<SXSSFSheet> sheetList,
                                         XSSFCellStyle cellStyle, XSSFCellStyle lockCellStyle,Consumer<TaskMessage> taskConsumer) {
        String customSelectFields = entryGridModel.getCustomSelectFields();

        // Only epbs_basedata records whose type equals "2" and whose objectid matches the grid are
        // exported.
        QFilter qFilter2 = new QFilter("type", "=", "2");
        QFilter qFilter = new QFilter("objectid", "=", entryGridModel.getObjectId()).and(qFilter2);
        if(!StringUtils.isBlank(entryGridModel.getFilterStr())) {
            qFilter.and(QFilter.fromSerializedString(entryGridModel.getFilterStr()));
        }

        // Ordering by createtime then id keeps page boundaries consistent across the separately
        // run page queries.
        DynamicObjectCollection dynamicObjects = QueryByPageServiceHelper.queryByPage("epbs_basedata", customSelectFields + ",id,type", qFilter.toArray(), "createtime,id", page, pageRow);
        String[] split = customSelectFields.split(",");
        int realPage = MAXPAGE-1;
        lock.lock();
        try {
            int i = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {

                if(taskConsumer != null) {
                    taskConsumer.accept(new TaskMessage(Double.valueOf(0),""));
                }

                // Uses the same absolute row arithmetic as fillingData.
                int startPage = page * pageRow + i + 1;
                SXSSFRow xssfRow = ManageImportHelper.getRows(startPage, realPage, sheetList, lockCellStyle, true);
                for (int n = 0; n < split.length; n++) {
                    String name = split[n];
                    // A null field value leaves the cell blank.
                    String filedValue = dynamicObject.get(name) == null ? "" : dynamicObject.get(name).toString();
                    // Custom models have no id column, so fields start at index 1, right after the
                    // sequence column.
                    SXSSFCell cell = xssfRow.createCell(n + 1);
                    cell.setCellValue(filedValue);
                    cell.setCellStyle(cellStyle);
                }
                i++;
            }
        }catch (Throwable ex){
            // As in fillingData, the failure is rethrown with only its message, and the lock is
            // released in finally.
            throw new KDBizException(ex.getMessage());
        }finally {
            lock.unlock();
        }
    }
}

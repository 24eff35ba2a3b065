/*
 * Turns the failed rows of a base data import into a downloadable Excel file of failures. execute
 * decodes the failure map (row index to error text) from the task result, sorts its keys, loads
 * the source rows through the input, and passes everything to createSXSSFWorkbook. That method
 * builds the sheets and headers, splits the failure count into slices of 5000 and submits one
 * createBasicData task per slice through EpbsThreadPools. It then waits on a latch, writes the
 * file and stores its URL in the returned result. The slices share the sorted key list, the rows,
 * the sheet list and the styles, and a static lock makes them write one at a time.
 */
package kd.epm.epbs.business.bd.manage;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.ImportAndExportUtil;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * 基础资料异步 导入结果 按行分片处理
 */
public class BaseDataImportResultDivisionService {

	protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BaseDataImportResultDivisionService.class);

	/**
	 * Rows per slice; both the slice count in createSXSSFWorkbook and each slice's start offset
	 * (page * INTERVAL) depend on it.
	 */
	private static final Integer INTERVAL = 5000;

	/**
	 * Given to SXSSFWorkbook as its row access window, so up to this many rows stay in memory
	 * before POI flushes them to disk.
	 */
	static int MAXPAGE = 100001;

	/**
	 * Static, so it is shared by every slice of every call; createBasicData holds it for a whole
	 * slice.
	 */
	private static final ReentrantLock lock = new ReentrantLock();

	/**
	 * The returned result gets a URL only when a file is written. With no workbook data, no rows
	 * or a zero failure count it comes back without one. allModuleTaskIns must be non-null, since
	 * it is divided per slice.
	 */
	public static DivisionBaseDataResult execute(DivisionBaseDataTaskResult result, Consumer<TaskMessage> taskConsumer, Double allModuleTaskIns) throws Exception {
		DivisionBaseDataResult returnResult = new DivisionBaseDataResult();

		DivisionBaseDataTaskInput divisionResetInput = result.getInput();
		DivisionBaseDataInput input = divisionResetInput.getInput();
		DivisionBaseDataResult divisionBaseDataResult = result.getResult();

		ConcurrentHashMap<String, String> failMap = SerializationUtils.fromJsonString(divisionBaseDataResult.getFail(), ConcurrentHashMap.class);
		if (failMap.size() < 0) {
			throw new KDBizException(ResManager.loadKDString("失败数据存在问题。", "BaseDataImportResultDivisionService_1", "epm-epbs-business", new Object[0]));
		}
		// Keys are row indices held as strings; sorting them as numbers keeps source order, e.g.
		// "10","2","7" become 2,7,10 where a string sort gives 10,2,7. A non-numeric key throws
		// here.
		List<Integer> keyList = failMap.keySet().stream().map(c -> Integer.parseInt(c)).collect(Collectors.toList());
		keyList.sort(Integer::compareTo);

		List<Integer> sortList = new ArrayList<>(16);
		keyList.forEach(c -> sortList.add(c));

		long start = System.currentTimeMillis();

		// The workbook data is read back from input after this call.
		ManageImportHelper.createWorkBookData(input.getUrl(), input);
		WorkBookData workBookData = input.getWorkBookData();
		if (workBookData != null) {
			List<Map<Integer, String>> rows = workBookData.getRows();
			if (rows != null && rows.size() > 0) {
				createSXSSFWorkbook(result, sortList, rows, failMap, returnResult, taskConsumer, allModuleTaskIns);
			}
		}

		logger.debug(String.format("%s--epbs--BaseDataImportResultDivisionService--spentime-->%dms", Thread.currentThread().getName(), (System.currentTimeMillis() - start)));

		return returnResult;
	}

	private static void createSXSSFWorkbook(DivisionBaseDataTaskResult result, List<Integer> sortList, List<Map<Integer, String>> rows, ConcurrentHashMap<String, String> failMap, DivisionBaseDataResult returnResult, Consumer<TaskMessage> taskConsumer,
			Double allModuleTaskIns) {
		DivisionBaseDataTaskInput divisionResetInput = result.getInput();
		DivisionBaseDataInput input = divisionResetInput.getInput();
		DivisionBaseDataResult divisionBaseDataResult = result.getResult();

		// The slice count comes from this stored count, not from failMap; extra slices stop at
		// once, and failures past count * 5000 are never written.
		int totalNumber = divisionBaseDataResult.getFailCount();

		ModelEntryGrid modelEntryGrid = input.getModelEntryGrid();

		try (SXSSFWorkbook wb = new SXSSFWorkbook(MAXPAGE)) {
			XSSFCellStyle headCellStyle = ManageImportHelper.getHeadCellStyle(wb, IndexedColors.BLACK.getIndex());
			XSSFCellStyle cellStyle = ManageImportHelper.getCellStyle(wb);
			XSSFCellStyle lockCellStyle = ManageImportHelper.getLockCellStyle(wb);
			XSSFCellStyle lockErrorCellStyle = ManageImportHelper.getLockErrorCellStyle(wb);
			// 获取 列头模板信息 list 维度全称，编码，名称
			List showHeadList = modelEntryGrid.getShowFields();
			List<SXSSFSheet> sheetList = new ArrayList<>();
			String entityName = modelEntryGrid.getEntityName();
			// 构建 sheet
			createSheetData(totalNumber, wb, sheetList, showHeadList, headCellStyle, entityName);
			if (totalNumber > 0) {
				// 将总量拆分片段
				int count = 1;
				// Ceiling division: 12001 failures give 2 with remainder 2001, so 3 slices; 10000
				// give exactly 2; anything up to 5000 keeps 1.
				if (totalNumber > INTERVAL) {
					count = (totalNumber % INTERVAL) > 0 ? totalNumber / INTERVAL + 1 : totalNumber / INTERVAL;
				}
				// 预分配任务量，均摊到各个线程中，保证总百分比约等于100%
				Double moduleTaskIns = allModuleTaskIns / count;
				CountDownLatch latch = new CountDownLatch(count);
				AtomicReference<Exception> sliceError = new AtomicReference<>();
				for (int i = 0; i < count; i++) {
					int page = i;
					// An exception inside a task is kept and thrown here after await. The latch is
					// counted down in finally, so await still returns.
					EpbsThreadPools.commonExecute(() -> {
						try {
							createBasicData(rows, modelEntryGrid, page, sheetList, cellStyle, lockCellStyle, lockErrorCellStyle, failMap, sortList, taskConsumer, moduleTaskIns);
						} catch (Exception e) {
							logger.error("BaseDataImportResultDivisionService execute error", e);
							// Only the first failure is kept for rethrowing; later ones are just
							// logged.
							sliceError.compareAndSet(null, e);
							throw new KDException(e, BosErrorCode.systemError, new Object[0]);
						} finally {
							latch.countDown();
							if (taskConsumer != null) {
								taskConsumer.accept(new TaskMessage(moduleTaskIns, ""));
							}
						}
					});
				}
				try {
					// On interrupt the wait ends, the error is logged, and no file is written.
					latch.await();
				} catch (InterruptedException e) {
					logger.error("BaseDataImportResultDivisionService execute  Interrupted", e);
					Thread.currentThread().interrupt();
					throw new KDException(e, BosErrorCode.systemError, new Object[0]);
				}
				if (sliceError.get() != null) {
					throw sliceError.get() instanceof KDException ? (KDException) sliceError.get() : new KDException(sliceError.get(), BosErrorCode.systemError, new Object[0]);
				}
				input.setWorkBook(null);
				input.setWorkBookData(null);

				String fileName = input.getFileName();
				// Drops only the last extension: "plan.v2.xlsx" becomes "plan.v2", and a name
				// without a dot is kept whole.
				int dotIndex = fileName.lastIndexOf(".");
				if (dotIndex != -1) {
					fileName = fileName.substring(0, dotIndex);
				}
				String failName = ResManager.loadKDString("导入失败_", "BaseDataImportResultDivisionService_2", "epm-epbs-business", new Object[0]);
				ManageImportHelper.createBasicDataObject(wb, modelEntryGrid.getObjectId().toString(), headCellStyle);
				returnResult.setUrl(ImportAndExportUtil.writeFile(wb, failName + fileName));
			}
		} catch (IOException ex) {
			throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
		}
	}

	/**
	 * Inserts the error-reason and sequence headers at positions 0 and 1, and a base data id
	 * header at 2 when entityName is set, into the list it is given, so the caller's list changes.
	 * The widths 30, 10 and 30 follow the same order.
	 */
	private static void createSheetData(int totalNumber, SXSSFWorkbook wb, List<SXSSFSheet> sheetList, List showHeadList, XSSFCellStyle headCellStyle, String entityName) {
		List<String> hideList = new ArrayList<>();
		showHeadList.add(0, ResManager.loadKDString("错误原因", "BaseDataImportResultDivisionService_3", "epm-epbs-business", new Object[0]));
		showHeadList.add(1, ResManager.loadKDString("序号", "BaseDataImportResultDivisionService_4", "epm-epbs-business", new Object[0]));
		List<String> widthList = Lists.newArrayListWithExpectedSize(2);
		widthList.add("30");
		widthList.add("10");
		if (StringUtils.isNotBlank(entityName)) {
			showHeadList.add(2, ResManager.loadKDString("基础资料id", "BaseDataImportResultDivisionService_5", "epm-epbs-business", new Object[0]));
			widthList.add("30");
		}
		ManageImportHelper.createSheetData(totalNumber, wb, sheetList, showHeadList, headCellStyle, hideList, MAXPAGE, widthList);
	}

	/**
	 * 创建单元格数据
	 */
	public static void createBasicData(List<Map<Integer, String>> failData, ModelEntryGrid entryGridModel, int page, List<SXSSFSheet> sheetList, XSSFCellStyle cellStyle, XSSFCellStyle lockCellStyle, XSSFCellStyle lockErrorCellStyle, ConcurrentHashMap<String, String> failMap, List<Integer> sortList, Consumer<TaskMessage> taskConsumer, Double moduleTaskIns) {
		// 计算起始页
		int startPage = page * INTERVAL;
		// Writes one slice: sorted positions page * 5000 to page * 5000 + 4999, e.g. page 2 covers
		// 10000 to 14999. Each failure goes into sheet row position + 1 with its error text in
		// column 0. Any Throwable becomes a KDBizException carrying only its message.
		String selectFields = entryGridModel.getSelectFields();// 所有选中字段编码
		String customSelectFields = entryGridModel.getCustomSelectFields();//所有选中字段编码(包括属性字段)
		String[] selectFieldArray = StringUtils.isNotBlank(selectFields) ? selectFields.split(",") : new String[0];
		String[] customFieldArray = StringUtils.isNotBlank(customSelectFields) ? customSelectFields.split(",") : new String[0];
		// Extra row values copied beyond the selected fields: 1 without an entity name, 3 with
		// one.
		int count = 1;
		if (StringUtils.isNotBlank(entryGridModel.getEntityName())) {
			count = 3;
		}
		int realPage = MAXPAGE - 1;
		lock.lock();
		try {
			for (int i = 0; i < INTERVAL; i++) {
				if (taskConsumer != null) {
					taskConsumer.accept(new TaskMessage(0.0D, ""));
				}
				int realCount = i + startPage;
				// Stops once the slice runs past the sorted keys, so the last slice may hold fewer
				// than 5000 rows.
				if (realCount > sortList.size() - 1) {
					break;
				}
				Integer rowIndex = sortList.get(realCount);
				if (rowIndex == null) {
					break;
				}
				// Keys from failMap serve as list indices into the source rows, so a key outside
				// their range fails the slice.
				Map<Integer, String> rowValues = failData.get(rowIndex);
				String failInfo = failMap.get(rowIndex.toString());
				// 生成当前行
				SXSSFRow xssfRow = ManageImportHelper.getRows(realCount + 1, realPage, sheetList, lockCellStyle, false);

				SXSSFCell hideCell = xssfRow.createCell(0);
				hideCell.setCellValue(failInfo);
				hideCell.setCellStyle(lockErrorCellStyle);
				//序号
				if (StringUtils.isNotBlank(selectFields)) {
					// 循环选中字段构建 cell;
					for (int n = 0; n < selectFieldArray.length + count; n++) {
						// 生成行的每一个元素
						String cellValue = rowValues.get(n);
						SXSSFCell cell = xssfRow.createCell(n + 1);
						cell.setCellValue(cellValue);
						cell.setCellStyle(lockCellStyle);
					}
				}
				boolean flag = false;
				if (StringUtils.isNotBlank(customSelectFields)) {
					// Custom values read from key selectFieldArray.length + count - 1 into column
					// selectFieldArray.length + count; with 4 selected fields and an entity, key 6
					// goes to column 7 and key 7 to column 8.
					int interval = selectFieldArray.length + (count - 1);
					int length = customFieldArray.length;
					// Without an entity name one more value is copied. The first custom column
					// then takes the locked style, and the rest take the editable cellStyle.
					if (StringUtils.isBlank(entryGridModel.getEntityName())) {
						length++;
						flag = true;
					}
					for (int n = 0; n < length; n++) {
						// 生成行的每一个元素
						String cellValue = rowValues.get(interval + n);
						SXSSFCell cell = xssfRow.createCell(selectFieldArray.length + count + n);
						if (flag && n == 0) {
							cell.setCellStyle(lockCellStyle);
						} else {
							cell.setCellStyle(cellStyle);
						}
						cell.setCellValue(cellValue);
					}
				}
			}
		} catch (Throwable ex) {
			throw new KDBizException(ex.getMessage());
		} finally {
			lock.unlock();
		}
	}

}

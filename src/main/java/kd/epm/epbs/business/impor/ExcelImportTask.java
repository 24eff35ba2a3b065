/*
 * Runs an Excel import as a scheduled task. A subclass builds the handler from the task
 * parameters, and the handler reads the workbooks named under "excelUrlList" and imports them.
 * Each workbook's validation result is then serialized and sent back as custom feedback. Progress
 * is reported at 0, 10, 20 and 99, and at 100 in the finally block. Any Throwable is caught and
 * its stack trace is sent back under "error" instead, using the same envelope.
 */
package kd.epm.epbs.business.impor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public abstract class ExcelImportTask extends AbstractTask {

    protected abstract ExcelImportHandler<?, ?> getExcelImportHandler(Map<String, Object> para);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException
    {
        Map<String, Object> mapResult = new HashMap<>(16);
        Map<String, Object> mapfb = new HashMap<>(16);
        // Both the success path and the error path put their output into mapResult, which is
        // wrapped under "result".
        mapfb.put("result", mapResult);

        try {
            feedbackProgress(0, ResManager.loadKDString("正在执行任务","ModelImportTask_1","epm-epbs-business",new Object[]{}),null);
            ExcelImportHandler<?, ?> excelImportHandler = getExcelImportHandler(map);
            feedbackProgress(10);

            List<String> excelUrlList = (List<String>) map.get("excelUrlList");
            List<WorkBookData> excelDataList = excelImportHandler.getContext().readExcelData(excelUrlList);
            feedbackProgress(20);

            excelImportHandler.execute(excelDataList);
            feedbackProgress(99);

            // Results are keyed by each workbook's index in excelDataList. A workbook whose
            // validation result is null gets no entry.
            Map<Integer, ValidResult<String>> workBookDataValidResultMap = new HashMap<>(excelDataList.size());
            for (int j = 0; j < excelDataList.size(); j++) {
                ValidResult<String> workBookValidResult = excelDataList.get(j).getValidResult();
                if(workBookValidResult != null) {
                    Map<String, String> validResultMap = workBookValidResult.getValidResultMap();
                    // Caps each workbook's messages at 50000 entries. The LinkedHashMap keeps the
                    // entries in the order the stream took them from the original map.
                    if(validResultMap != null && validResultMap.size() > 50000 ) {
                        validResultMap = validResultMap.entrySet().stream().limit(50000).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue)->oldValue, LinkedHashMap::new));
                        workBookValidResult.setValidResultMap(validResultMap);
                    }
                    workBookDataValidResultMap.put(j, workBookValidResult);
                }
            }
            mapResult.put("validResultMap", ObjectSerialUtil.toByteSerialized(workBookDataValidResultMap));
            feedbackCustomdata(mapfb);
            return;
        } catch (Throwable e) {
            mapResult.put("error", CommonServiceHelper.getStackTraceStr(e));
            feedbackCustomdata(mapfb);
            return;
        } finally {
            // Runs after the custom data has been sent, on both the success path and the error
            // path.
            feedbackProgress(100);
        }

    }

}

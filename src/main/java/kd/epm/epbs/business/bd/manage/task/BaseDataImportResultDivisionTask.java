/*
 * Runs a scheduled background job that sends the result of an earlier base data division task
 * through the import result division service. The "input" parameter holds the JSON of that earlier
 * result; its nested task input must be present, and the whole result goes to the service together
 * with a progress callback. The callback adds up the step values and reports them as percentages,
 * and it stops the task when a stop is requested. Every exit publishes a serialized result under
 * the key "result". A failure result keeps the earlier input and result and releases the workbook.
 */
package kd.epm.epbs.business.bd.manage.task;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.manage.BaseDataImportResultDivisionService;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

import org.apache.poi.ss.usermodel.Workbook;

public class BaseDataImportResultDivisionTask extends AbstractTask {
    /**
     * Progress scale passed to the service; the running total is divided by 100 when reported, so
     * 10000 corresponds to 100.
     */
    private static final Double MaxProcessValue = 10000D;
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, BaseDataImportResultDivisionTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String message = ResManager.loadKDString("已经进入任务执行环节，开始执行任务。",
                "BaseDataImportResultDivisionTask_1", "epm-epbs-business", new Object[0]);
        feedbackProgress(0, message, null);

        DivisionBaseDataResult divisionBaseDataResult = null;
        DivisionBaseDataTaskInput taskInput = null;
        DivisionBaseDataTaskResult result = null;
        long startTime = System.currentTimeMillis();
        try {
            if (isStop()) {
                nowStop("");
                // Nothing has been parsed yet, so the stop is reported with a null result and an
                // empty message.
                endTask(result, "");
                return;
            }
            if (params.get("input") == null || StringUtils.isEmpty(params.get("input").toString())) {
                message = ResManager.loadKDString("任务执行输入参数为空。",
                        "BaseDataImportResultDivisionTask_2", "epm-epbs-business", new Object[0]);
                nowStop(message);
                endTask(result, message);
                return;
            }
            // The parameter is parsed as a task result, not a task input; its nested input is
            // checked at two levels before the service runs.
            result = JSON.parseObject(params.get("input").toString(), DivisionBaseDataTaskResult.class);
            taskInput = result.getInput();
            if (taskInput == null) {
                message = ResManager.loadKDString("任务执行输入参数异常。",
                        "BaseDataImportResultDivisionTask_3", "epm-epbs-business", new Object[0]);
                nowStop(message);
                endTask(result, message);
                return;
            }

            DivisionBaseDataInput divisionBaseDataInput = taskInput.getInput();
            if (divisionBaseDataInput == null) {
                message = ResManager.loadKDString("任务执行输入参数异常。",
                        "BaseDataImportResultDivisionTask_3", "epm-epbs-business", new Object[0]);
                nowStop(message);
                endTask(result, message);
                return;
            }

            AtomicInteger currrentProceess = new AtomicInteger(0);
            // Adds each step's process value to the running total and reports total/100 with
            // integer division, so steps of 5000 and then 99 report 50 both times. If a stop was
            // requested, it stops the task and ignores the step.
            Consumer<TaskMessage> fillbackConsumer = r -> {
                if (isStop()) {
                    nowStop("");
                } else {
                    currrentProceess.addAndGet(r.getProcess().intValue());
                    feedbackProgress(currrentProceess.get() / 100, r.getMessage(), null);
                }
            };
            divisionBaseDataResult = BaseDataImportResultDivisionService.execute(result, fillbackConsumer, MaxProcessValue);
        } catch (KDBizException kdEx) {
            endTask(result, kdEx.getMessage());
            return;
        } catch (Exception e) {
            // A user stop, marked by the TASK_STOPED_BY_USER code, gets a stop message; other
            // errors get a generic failure text. Both are logged and end as unsuccessful results.
            ErrorCode errorCode = e instanceof KDException ? ((KDException) e).getErrorCode() : null;
            if (errorCode != null && "TASK_STOPED_BY_USER".equals(errorCode.getCode())) {
                message = ResManager.loadKDString("终止任务成功。",
                        "BaseDataImportResultDivisionTask_6", "epm-epbs-business", new Object[0]);
            } else {
                message =ResManager.loadKDString("基础资料错误数据导出服务异常，详情见日志。",
                        "BaseDataImportResultDivisionTask_4", "epm-epbs-business", new Object[0]);
            }
            logger.error(message, e);
            endTask(result, message);
            return;
        }
        logger.debug("epbs--------BaseDataImportResultDivisionTask:" + (System.currentTimeMillis() - startTime));
        // The success result carries the service output and the nested task input; the earlier
        // result that was passed in is not copied.
        DivisionBaseDataTaskResult taskResult = new DivisionBaseDataTaskResult();
        taskResult.setSuccess(true);
        taskResult.setResult(divisionBaseDataResult);
        taskResult.setInput(taskInput);
        taskResult.setMessage(ResManager.loadKDString("基础资料错误数据导出服务执行完毕。",
                "BaseDataImportResultDivisionTask_5", "epm-epbs-business", new Object[0]));
        endTask(taskResult);
    }

    /**
     * Shows a final progress of 100 only when a message is given, then stops the task.
     */
    private void nowStop(String message) {
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(100, message, null);
        }
        stop();
    }

    /**
     * Publishes the fastjson-serialized result under the key "result"; every exit of execute ends
     * here.
     */
    private void endTask(DivisionBaseDataTaskResult result) {
        Map<String, Object> customData = new LinkedHashMap<>(10);
        customData.put("result", JSON.toJSONString(result));
        feedbackCustomdata(customData);
    }

    /**
     * Builds an unsuccessful result that keeps the earlier input and result from the parsed
     * parameter. It closes the input's workbook, only logging a close failure, and clears the
     * workbook so it is not serialized, while the workbook data stays in place. With a null
     * result, only the message is set.
     */
    private void endTask(DivisionBaseDataTaskResult result, String errorMsg) {
        DivisionBaseDataTaskResult taskResult = new DivisionBaseDataTaskResult();
        if (result != null) {
            DivisionBaseDataTaskInput input = result.getInput();
            taskResult.setInput(input);
            if (input != null && input.getInput() != null) {
                Workbook workBook = input.getInput().getWorkBook();
                if (workBook != null) {
                    try {
                        workBook.close();
                    } catch (IOException e) {
                        logger.error("workBook close  Interrupted", e);
                    }
                }
                input.getInput().setWorkBook(null);
            }
            taskResult.setResult(result.getResult());
        }
        taskResult.setSuccess(false);
        taskResult.setMessage(errorMsg);
        endTask(taskResult);
    }
}

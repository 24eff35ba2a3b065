/*
 * Runs a scheduled background job that exports or imports base data in divisions. It checks for a
 * stop request, parses the JSON under the "input" parameter into a task input, and passes it to
 * the export or import division service together with a progress callback. The callback adds up
 * the step values the service reports and turns them into percentages, and it halts the task if a
 * stop was requested. Every exit publishes a serialized result under the key "result", which is
 * marked successful only when the service returns without an exception or a stop request.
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
import kd.epm.epbs.business.bd.manage.BaseDataDivisionService;
import kd.epm.epbs.business.bd.manage.BaseDataImportDivisionService;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataResult;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskInput;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.business.bd.manage.task.dto.TaskMessage;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

import org.apache.poi.ss.usermodel.Workbook;

public class BaseDataDivisionTask extends AbstractTask {
    /**
     * Progress scale passed to the services; the callback divides its running total by 100, so a
     * total of 10000 is reported as 100.
     */
    private static final Double MaxProcessValue = 10000D;
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, BaseDataDivisionTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String message = ResManager.loadKDString("已经进入任务执行环节，开始执行任务。",
                "BaseDataDivisionTask_1", "epm-epbs-business", new Object[0]);
        feedbackProgress(0, message, null);

        DivisionBaseDataResult divisionBaseDataResult = null;
        DivisionBaseDataTaskInput taskInput = null;
        long startTime = System.currentTimeMillis();
        // Defaults to export so that a failure before the input is parsed reports the export error
        // text.
        String type = "export";
        try {
            // A stop requested before any work ends the task with no message and no input to
            // release.
            if (isStop()) {
                nowStop("");
                endTask(taskInput, null);
                return;
            }
            if (params.get("input") == null || StringUtils.isEmpty(params.get("input").toString())) {
                message = ResManager.loadKDString("任务执行输入参数为空。",
                        "BaseDataDivisionTask_2", "epm-epbs-business", new Object[0]);
                nowStop(message);
                endTask(taskInput, message);
                return;
            }
            taskInput = JSON.parseObject(params.get("input").toString(), DivisionBaseDataTaskInput.class);
            if (taskInput == null) {
                message = ResManager.loadKDString("任务执行输入参数异常。",
                        "BaseDataDivisionTask_3", "epm-epbs-business", new Object[0]);
                nowStop(message);
                endTask(taskInput, message);
                return;
            }

            DivisionBaseDataInput divisionBaseDataInput = taskInput.getInput();
            if (divisionBaseDataInput == null) {
                message = ResManager.loadKDString("任务执行输入参数异常。",
                        "BaseDataDivisionTask_3", "epm-epbs-business", new Object[0]);
                nowStop(message);
                endTask(taskInput, message);
                return;
            }
            // Only the exact value "export" selects the export service; any other value, null
            // included, runs the import service.
            type = divisionBaseDataInput.getType();
            AtomicInteger currrentProceess = new AtomicInteger(0);
            // The service calls this for each step. It adds the step's process value to the
            // running total and reports total/100 with integer division: steps of 2500 and then
            // 150 give 2650, reported as 26. If a stop was requested, it stops the task instead
            // and does not count that step.
            Consumer<TaskMessage> fillbackConsumer = r -> {
                if (isStop()) {
                    nowStop("");
                } else {
                    currrentProceess.addAndGet(r.getProcess().intValue());
                    feedbackProgress(currrentProceess.get() / 100, r.getMessage(), null);
                }
            };
            if ("export".equals(type)) {
                divisionBaseDataResult = BaseDataDivisionService.execute(divisionBaseDataInput, fillbackConsumer, MaxProcessValue);
            } else {
                divisionBaseDataResult = BaseDataImportDivisionService.execute(divisionBaseDataInput, fillbackConsumer, MaxProcessValue);
            }
            // A stop that arrives during the service call produces a failure result with no
            // message, and the service output is dropped.
            if (isStop()) {
                nowStop("");
                endTask(taskInput, null);
                return;
            }
        } catch (KDBizException kdEx) {
            endTask(taskInput, kdEx.getMessage());
            return;
        } catch (Exception e) {
            // A KDException with the TASK_STOPED_BY_USER code gets a stop message; any other error
            // gets a generic export or import failure text, chosen by type. Both cases are logged
            // with the stack trace and still end as unsuccessful results.
            ErrorCode errorCode = e instanceof KDException ? ((KDException) e).getErrorCode() : null;
            if (errorCode != null && "TASK_STOPED_BY_USER".equals(errorCode.getCode())) {
                message = ResManager.loadKDString("终止任务成功。",
                        "BaseDataDivisionTask_8", "epm-epbs-business", new Object[0]);
            } else {
                if ("export".equals(type)) {
                    message = ResManager.loadKDString("基础资料导出服务异常，详情见日志。",
                            "BaseDataDivisionTask_4", "epm-epbs-business", new Object[0]);
                } else {
                    message = ResManager.loadKDString("基础资料导入服务异常，详情见日志。",
                            "BaseDataDivisionTask_5", "epm-epbs-business", new Object[0]);
                }
            }
            logger.error(message, e);
            endTask(taskInput, message);
            return;
        }
        logger.debug("epbs--------baseDataDivisionTask:" + (System.currentTimeMillis() - startTime));
        // The success result carries the service output and the parsed input back to the caller.
        DivisionBaseDataTaskResult taskResult = new DivisionBaseDataTaskResult();
        taskResult.setSuccess(true);
        taskResult.setResult(divisionBaseDataResult);
        taskResult.setInput(taskInput);
        if ("export".equals(type)) {
            taskResult.setMessage(ResManager.loadKDString("基础资料导出服务执行完毕。",
                    "BaseDataDivisionTask_6", "epm-epbs-business", new Object[0]));
        } else {
            taskResult.setMessage(ResManager.loadKDString("基础资料导入服务执行完毕。",
                    "BaseDataDivisionTask_7", "epm-epbs-business", new Object[0]));
        }
        endTask(taskResult);
    }

    /**
     * Sends a final progress of 100 with the message only when one is given, then asks the
     * framework to stop; with an empty message it stops silently.
     */
    private void nowStop(String message) {
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(100, message, null);
        }
        stop();
    }

    /**
     * Serializes the whole result with fastjson and publishes it under the key "result"; every
     * exit of execute ends here.
     */
    private void endTask(DivisionBaseDataTaskResult result) {
        Map<String, Object> customData = new LinkedHashMap<>(10);
        customData.put("result", JSON.toJSONString(result));
        feedbackCustomdata(customData);
    }

    /**
     * Builds an unsuccessful result. Before serializing, it closes the input's workbook, logging a
     * close failure rather than rethrowing it, and clears the workbook and its data so neither is
     * written into the JSON. A null task input, as on an early stop or an empty parameter, gives a
     * result that carries only the message.
     */
    private void endTask(DivisionBaseDataTaskInput taskInput, String errorMsg) {
        if (taskInput != null && taskInput.getInput() != null) {
            Workbook workBook = taskInput.getInput().getWorkBook();
            if (workBook != null) {
                try {
                    workBook.close();
                } catch (IOException e) {
                    logger.error("workBook close  Interrupted", e);
                }
            }
            taskInput.getInput().setWorkBook(null);
            taskInput.getInput().setWorkBookData(null);
        }
        DivisionBaseDataTaskResult taskResult = new DivisionBaseDataTaskResult();
        taskResult.setSuccess(false);
        taskResult.setInput(taskInput);
        taskResult.setMessage(errorMsg);
        endTask(taskResult);
    }
}

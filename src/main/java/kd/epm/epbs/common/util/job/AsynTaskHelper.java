package kd.epm.epbs.common.util.job;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * Runs a task class in the background, in the caller's request context, and lets a caller wait
 * for the end of a run: the run's record then has progress 100 and, as its data, the last custom
 * data the task fed back (JSON; {"success":false,"msg":...} when the task failed).
 */
public class AsynTaskHelper {

    private static final Log log = LogFactory.getLog(AsynTaskHelper.class);

    private static final Map<String, CompletableFuture<TaskInfo>> RUNS = new ConcurrentHashMap<>(16);

    /**
     * Starts the task class (a task with a no-argument constructor) with the parameters and returns
     * the id of the run.
     */
    public static String sendAsynTask(String taskName, String taskNumber, String appNum, Map<String, Object> params, String taskClassName) {
        String taskId = GlobalIdUtil.genStringId();
        log.info(String.format("send asyn task %s(%s) of app %s: %s, id %s", taskName, taskNumber, appNum, taskClassName, taskId));
        CompletableFuture<TaskInfo> run = new CompletableFuture<>();
        RUNS.put(taskId, run);
        EpbsThreadPools.commonExecute(() -> {
            TaskInfo info = new TaskInfo();
            info.setId(taskId);
            try {
                AbstractTask task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
                task.execute(RequestContext.get(), params);
                List<Map<String, Object>> customData = task.getCustomData();
                info.setStatus("COMPLETED");
                info.setData(customData.isEmpty() ? null : new JSONObject(customData.get(customData.size() - 1)).toJSONString());
                log.info(String.format("asyn task %s end", taskId));
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.error(String.format("asyn task %s failed", taskId), e);
                JSONObject data = new JSONObject();
                data.put("success", false);
                data.put("msg", e.getMessage());
                info.setStatus("FAILED");
                info.setFailureReason(e.getMessage());
                info.setData(data.toJSONString());
            } finally {
                info.setProgress(100);
                run.complete(info);
            }
        });
        return taskId;
    }

    /**
     * Waits for the end of the run started by sendAsynTask and hands its record to the callback.
     * A run this helper did not start is logged and skipped.
     */
    public static void waitAsynTaskCallBack(String taskId, Consumer<TaskInfo> callBack) {
        CompletableFuture<TaskInfo> run = taskId == null ? null : RUNS.get(taskId);
        if (run == null) {
            log.warn("unknown asyn task: " + taskId);
            return;
        }
        try {
            callBack.accept(run.join());
        } finally {
            RUNS.remove(taskId);
        }
    }
}

package kd.epm.epbs.common.util.job;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * Runs a task class in the background, in the caller's request context.
 */
public class AsynTaskHelper {

    private static final Log log = LogFactory.getLog(AsynTaskHelper.class);

    /**
     * Starts the task class (a task with a no-argument constructor) with the parameters and returns
     * the id of the run.
     */
    public static String sendAsynTask(String taskName, String taskNumber, String appNum, Map<String, Object> params, String taskClassName) {
        String taskId = GlobalIdUtil.genStringId();
        log.info(String.format("send asyn task %s(%s) of app %s: %s, id %s", taskName, taskNumber, appNum, taskClassName, taskId));
        EpbsThreadPools.commonExecute(() -> {
            try {
                AbstractTask task = (AbstractTask) Class.forName(taskClassName).getDeclaredConstructor().newInstance();
                task.execute(RequestContext.get(), params);
                log.info(String.format("asyn task %s end", taskId));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return taskId;
    }
}

// Stand-in for the platform's job dispatch from a form: runs the job's task in process at once
// (as the request's user), records the task (status, progress, fed-back data as JSON) and creates
// the job's click handler bound to the task and the view.
package kd.bos.schedule.form;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    private static final Log log = LogFactory.getLog(JobForm.class);
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, AbstractTaskClick> CLICKS = new ConcurrentHashMap<>();

    /**
     * This stub never reads the timeout, canStop, canBackground, caption or closeCallBack
     * settings, and it runs the task to its end before it returns the task id, whereas the
     * platform hands the job to its scheduler and shows the task's progress in a form.
     */
    public static String dispatch(JobFormInfo jobFormInfo, IFormView view) {
        JobInfo job = jobFormInfo.getJobInfo();
        TaskInfo task = new TaskInfo();
        task.setId(ID.genStringId());
        task.setJobId(job.getId());
        task.setStatus("RUNNING");
        TASKS.put(task.getId(), task);
        try {
            AbstractTask runner = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            runner.execute(RequestContext.get(), job.getParams());
            Map<String, Object> data = new LinkedHashMap<>();
            runner.getCustomData().forEach(data::putAll);
            task.setData(JSON.toJSONString(data));
            List<Map<String, Object>> progress = runner.getProgress();
            task.setProgress(progress.isEmpty() ? 100 : (Integer) progress.get(progress.size() - 1).get("progress"));
            task.setStatus(runner.isStop() ? "STOPPED" : "COMPLETED");
        } catch (Exception e) {
            log.error(e);
            task.setStatus("FAILED");
            task.setFailureReason(String.valueOf(e));
        }
        if (jobFormInfo.getClickClassName() != null) {
            try {
                AbstractTaskClick click = (AbstractTaskClick) Class.forName(jobFormInfo.getClickClassName())
                        .getDeclaredConstructor().newInstance();
                click.bind(jobFormInfo, task.getId(), view.getMainView() != null ? view.getMainView() : view);
                CLICKS.put(task.getId(), click);
            } catch (ReflectiveOperationException e) {
                log.error(e);
            }
        }
        return task.getId();
    }

    public static TaskInfo getTask(String taskId) {
        return TASKS.get(taskId);
    }

    public static AbstractTaskClick getClick(String taskId) {
        return CLICKS.get(taskId);
    }
}

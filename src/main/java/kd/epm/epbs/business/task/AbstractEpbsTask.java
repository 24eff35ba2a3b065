/*
 * Base for scheduled jobs that run executeJob and report a JobResult to the scheduler as custom
 * data under the key result. Progress is reported as 1 at the start and 100 in the finally block.
 */
package kd.epm.epbs.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.job.JobResult;

public abstract class AbstractEpbsTask extends AbstractTask {
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(AbstractEpbsTask.class);

    public AbstractEpbsTask() {
    }

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> data = new HashMap(16);
        JobResult jobResult = new JobResult("200");
        try {
            this.feedbackProgress(1, ResManager.loadKDString("正在执行任务", "AbstractEpbsTask_1", "epm-epbs-business", new Object[0]), null);
            jobResult = this.executeJob(requestContext, map);
        } catch (Throwable e) {
            log.error(e);
            // The throwable is logged and not rethrown, so a failure reaches the scheduler only as
            // a JobResult with code 500 and the exception message. The return still runs the
            // finally block.
            jobResult = new JobResult("500", e.getMessage());
            return;
        } finally {
            data.put("result", jobResult);
            this.feedbackProgress(100);
            this.feedbackCustomdata(data);
        }

    }

    /**
     * Subclasses do the actual work here. The returned JobResult is what gets reported, and any
     * exception becomes a 500 result.
     */
    protected abstract JobResult executeJob(RequestContext requestContext, Map<String, Object> map) throws KDException;
}

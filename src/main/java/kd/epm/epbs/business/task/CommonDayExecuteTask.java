/*
 * Scheduled task that, on each run, calls DimMemberSyncCacheUtil.rmMemberCache with two zero
 * arguments and does nothing else.
 */
package kd.epm.epbs.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.DimMemberSyncCacheUtil;

public class CommonDayExecuteTask extends AbstractTask {
    public CommonDayExecuteTask() {
    }

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DimMemberSyncCacheUtil.rmMemberCache(0L, 0L);
    }
}

/*
 * A scheduled job that starts materialization tasks whose schedule falls due now. It queries the
 * tasks that have the schedule action, are deployed and are waiting, ordered by id. For each one
 * it asks DataEngineTaskHelper.needRun whether the stored schedule matches the current month,
 * weekday, day, hour and minute. Each match is handed to a shared thread pool to run startTaskJob,
 * and then delMonitor runs once after the loop.
 */
package kd.epm.epbs.business.dataengine;

import java.util.Calendar;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskActEnum;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskDepStatusEnum;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskRunStatusEnum;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmUndmTaskEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;

/**
 * 数据引擎定时任务：启动当前时间到期的已部署物化任务，再清理100天前的监控记录
 */
public class DataEngineTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(DataEngineTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // Month 1-12 and week 1 (Sunday) to 7, as the schedule fields are written.
            Calendar now = Calendar.getInstance();
            String month = String.valueOf(now.get(Calendar.MONTH) + 1);
            String week = String.valueOf(now.get(Calendar.DAY_OF_WEEK));
            String day = String.valueOf(now.get(Calendar.DAY_OF_MONTH));
            // String.valueOf adds no zero padding, so 9:05 in the morning gives hour "9" and
            // minute "5"; HOUR_OF_DAY runs 0 to 23, so 3 PM gives "15".
            String hour = String.valueOf(now.get(Calendar.HOUR_OF_DAY));
            String minute = String.valueOf(now.get(Calendar.MINUTE));

            // The query only narrows the candidates by status; whether a task is due is decided
            // per row by needRun, in memory.
            QFilter filter = new QFilter(EpdmUndmTaskEnum.act.s(), "=", EpdmUndmTaskActEnum.SCHEDULE.getCode());
            filter.and(new QFilter(EpdmUndmTaskEnum.depstatus.s(), "=", EpdmUndmTaskDepStatusEnum.DEPED.getCode()));
            filter.and(new QFilter(EpdmUndmTaskEnum.runstatus.s(), "=", EpdmUndmTaskRunStatusEnum.WAITING.getCode()));
            DynamicObjectCollection objects = QueryServiceHelper.query(EpdmUndmTaskEnum.getFormId(),
                    EpdmUndmTaskEnum.get().selectFields(), new QFilter[]{filter}, "id asc");
            // A single pool instance serves every task started in this run.
            final ThreadPoolService tps = ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_ERALOGR);
            for (DynamicObject dy : objects) {
                if (!DataEngineTaskHelper.needRun(dy, month, week, day, hour, minute)) {
                    continue;
                }
                // The type and varcfg are read into locals before the lambda, so the job captures
                // fixed values instead of reading the row when it runs.
                StorageTypeEnum type = StorageTypeEnum.getEnum(EpdmUndmTaskEnum.type.getString(dy));
                final String varcfg = dy.getString("varcfg");
                tps.execute(() -> DataEngineTaskHelper.startTaskJob(EpdmUndmTaskEnum.id.getLong(dy),
                        EpdmUndmTaskEnum.content.getString(dy), varcfg, EpdmUndmTaskActEnum.SCHEDULE, type));
                // This logs the hand-off to the pool, not the end of the job.
                log.info("========================DataEngineTask[SCHEDULE][" + dy.getString("id") + "," + dy.getString("number") + "]=========================");
            }

            DataEngineTaskHelper.delMonitor();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}

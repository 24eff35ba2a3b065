/*
 * Scheduled task that starts at most one pending materialization task for a composite model. It
 * reads dataModelId from the parameter map and rejects it unless it is a positive Long. It then
 * queries task records linked to that model whose act is SCHEDULE, dependency status DEPED and run
 * status WAITING, ordered by id. The lowest-id match is handed to
 * DataEngineTaskHelper.startTaskJob on the EPBS_ERALOGR pool. Failures are logged; KDExceptions
 * are rethrown as they are, and anything else is wrapped.
 */
package kd.epm.epbs.business.dataengine;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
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
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 物化任务调度：按组合模型ID启动第一个等待中的物化任务
 */
public class UnModelPersistenceTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(UnModelPersistenceTask.class);

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // Only a Long value is accepted. An Integer 123 or a String "123" falls back to 0 and
            // trips the check below.
            long dataModelId = map.get("dataModelId") instanceof Long ? (Long) map.get("dataModelId") : 0l;

            if (dataModelId <= 0) {
                throw new KDBizException(ResManager.loadKDString("组合模型ID参数不能为空。",
                        "UnModelPersistenceTask_2", "epm-epbs-business", new Object[0]));
            }

            QFilter filter = new QFilter("linkmodelid", "=", IDUtils.toLong(dataModelId));
            filter.and(new QFilter(EpdmUndmTaskEnum.act.s(), "=", EpdmUndmTaskActEnum.SCHEDULE.getCode()));
            filter.and(new QFilter(EpdmUndmTaskEnum.depstatus.s(), "=", EpdmUndmTaskDepStatusEnum.DEPED.getCode()));
            filter.and(new QFilter(EpdmUndmTaskEnum.runstatus.s(), "=", EpdmUndmTaskRunStatusEnum.WAITING.getCode()));
            // Ordering by id ascending makes get(0) the oldest waiting task.
            DynamicObjectCollection objects = QueryServiceHelper.query(EpdmUndmTaskEnum.getFormId(),
                    EpdmUndmTaskEnum.get().selectFields(), new QFilter[]{filter}, "id asc");
            if (CollectionUtils.isEmpty(objects)) {
                throw new KDBizException(String.format(ResManager.loadKDString("ID为“%s”的组合模型没有可执行的物化任务。",
                        "UnModelPersistenceTask_1", "epm-epbs-business", new Object[0]), dataModelId));
            }

            // Only this one task is started per run; any other matches wait for a later run.
            DynamicObject dy = objects.get(0);
            final ThreadPoolService tps = ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_ERALOGR);
            // The storage type and varcfg are read before submission so the task captures plain
            // values.
            StorageTypeEnum type = StorageTypeEnum.getEnum(EpdmUndmTaskEnum.type.getString(dy));
            final String varcfg = dy.getString("varcfg");
            // execute does not wait for the job, so the log line below records the submission, not
            // its completion.
            tps.execute(() -> {
                DataEngineTaskHelper.startTaskJob(EpdmUndmTaskEnum.id.getLong(dy),
                        EpdmUndmTaskEnum.content.getString(dy), varcfg, EpdmUndmTaskActEnum.SCHEDULE,
                        type);
            });

            log.info("========================UnModelPersistenceTask[SCHEDULE][" + dy.getString("id") + "," + dy.getString("number") + "]=========================");
        } catch (Exception e) {
            // Already-typed KDExceptions pass through unchanged; other exceptions keep only their
            // message in a new KDBizException.
            log.error(e.getMessage(), e);
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new KDBizException(e.getMessage());
        }
    }
}

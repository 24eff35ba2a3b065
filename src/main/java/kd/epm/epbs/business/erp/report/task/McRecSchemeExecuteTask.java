/*
 * Runs a scheduled job that executes a set of receive schemes, group by group, and reports
 * progress and a JobResult through the task's feedback calls. execute reads appId, entityId and
 * schemeIds from the job parameters and checks the schemes. It then runs each group under its own
 * distributed lock, using the service chosen by the app type of the group's model. Each service is
 * handed this task through setTask, and feedbackProgressMc adds reported steps into the shared
 * progress field, scaled by the scheme count. Failure messages are joined into a 201 result, and
 * any Throwable becomes a 500 result with the stack trace.
 */
package kd.epm.epbs.business.erp.report.task;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.erp.report.service.AbstractMcRecSchemeExectueService;
import kd.epm.epbs.business.erp.report.service.McRecSchemeService;
import kd.epm.epbs.business.spi.SpiServiceFactory;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.job.JobResult;

public class McRecSchemeExecuteTask extends AbstractTask {

    private static Log log = LogFactory.getLog(McRecSchemeExecuteTask.class);
    public static final String IS_TRY = "is_try";
    private String formId;
    private String appId;
    /**
     * Set to the number of schemes in execute; every increment passed to feedbackProgressMc is
     * divided by it.
     */
    int scale = 1;
    int progress = 0;

    public String getFormId() {
        return formId;
    }

    public String getAppId() {
        return appId;
    }

    public void feedbackProgressMc(int tmpProgress) {
        // Integer division truncates: with 4 schemes a report of 10 adds 2. If the sum reaches 99
        // or more it drops back to 95 (90 + 10 gives 100, which becomes 95), so service reports
        // stay below the 100 that execute sends at the end.
        progress += tmpProgress / scale;
        if (progress >= 99) {
            progress = 95;
        }
        feedbackProgressCustom(progress);
    }

    /**
     * Every progress report from this task carries the same localized status text, with no extra
     * data.
     */
    protected void feedbackProgressCustom(int progress) {
        feedbackProgress(progress, ResManager.loadKDString("正在执行接收", "McRecSchemeExecuteTask_1", "epm-epbs-business"), null);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        Map<String, Object> data = new HashMap<>(16);
        JobResult jobResult = null;
        appId = (String) map.get("appId");
        formId = (String) map.get("entityId");
        // Unchecked cast: the parameters must hold a collection of Long ids under schemeIds, and
        // its size becomes the progress scale.
        Collection<Long> schemeIds = (Collection<Long>) map.get("schemeIds");
        scale = schemeIds.size();
        feedbackProgressCustom(0);

        // This check runs outside the try block, so an exception here leaves execute with no
        // JobResult and no final 100 progress.
        McRecSchemeService.getInstance().check2Rec(schemeIds);
        feedbackProgressCustom(5);
        StringJoiner sj = new StringJoiner("\r\n");
        try {
            //分组执行
            Map<String, List<Long>> runMap = McRecSchemeService.getInstance().getSortExecuteScheme(schemeIds);
            runMap.forEach((k, v) -> {
                //执行方案
                try (DLock lock = DLock.create("epbs_mcrecscheme&" + k).fastMode()) {
                    // If the lock is not acquired within the 1000 wait, only this group is skipped
                    // with a busy message, and the remaining groups still run.
                    if (lock.tryLock(1000)) {
                        // For a key such as "123_x" this loads model 123, and that model's app
                        // type selects the service implementation.
                        AppTypeEnum appTypeEnum = ModelCacheHelper.get(IDUtils.toLong(k.split("_")[0])).getModel().getAppTypeEnum();
                        AbstractMcRecSchemeExectueService service = SpiServiceFactory.getInstance(appTypeEnum, "McRecSchemeExecuteService");
                        service.setTask(this);
                        EpbsOperationResult result = service.execute(v);
                        if (!result.isSuccess()) {
                            sj.add(result.getMsg());
                        }
                    } else {
                        sj.add(ResManager.loadKDString("方案正在执行中，请稍后再试。", "McRecSchemeExecuteTask_3", "epm-epbs-business"));
                    }
                }
            });
            // Empty means every group ran and succeeded. Otherwise the failure messages are sent
            // one per line with "201".
            if (sj.length() == 0) {
                jobResult = new JobResult("200", ResManager.loadKDString("数据接收成功。", "McRecSchemeExecuteTask_2", "epm-epbs-business"));
            } else {
                jobResult = new JobResult("201", sj.toString());
            }
            data.put("result", jobResult);
            feedbackProgress(100);
            feedbackCustomdata(data);
        } catch (Throwable e) {
            log.error("数据接收任务异常：", e);
            // Unlike the 201 case, the payload here is the full stack trace text rather than a
            // user message.
            jobResult = new JobResult("500", CommonServiceHelper.getStackTraceStr(e));
            data.put("result", jobResult);
            feedbackCustomdata(data);
        } finally {
            // Runs on every path, so the exception path also ends at 100; the success path reports
            // 100 twice.
            feedbackProgress(100);
        }
    }

}

/*
 * Runs a scheduled job that executes one report scheme through a service chosen by app type, then
 * writes an operation log entry. execute loads the scheme bean by the schemeId parameter, finds
 * the app type of the scheme's model, and gives the service this task and the bean. It passes the
 * whole parameter map to the service. The outcome becomes a JobResult sent as custom data: 200 on
 * success, 201 with the service message, or 500 with the stack trace on any Throwable. The finally
 * block always writes a success or failure log and reports 100 progress.
 */
package kd.epm.epbs.business.erp.report.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.service.AbstractMcRptSchemeExecuteService;
import kd.epm.epbs.business.erp.report.service.McRptSchemeService;
import kd.epm.epbs.business.spi.SpiServiceFactory;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.CommonServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.job.JobResult;

public class McRptSchemeExecuteTask extends AbstractTask {

    private static Log log = LogFactory.getLog(McRptSchemeExecuteTask.class);
    public static final String IS_TRY = "is_try";
    /**
     * Parameter key for the scheme id; execute reads the same key as a literal string.
     */
    public static final String SCHEME_ID = "schemeId";
    public static final String DIM_MEMBER_JSON = "dimMemberJson";

    /**
     * 执行进度 0-100
     *
     * @param progress
     */
    public void feedbackProgressMc(int progress) {
        // The value is passed straight through, with no scaling or capping, and always with the
        // same status text.
        feedbackProgress(progress, ResManager.loadKDString("正在执行任务", "McRptSchemeExecuteTask_1", "epm-epbs-business"), null);
    }


    /**
     * 执行任务
     *
     * @param requestContext
     * @param map
     * @throws KDException
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> data = new HashMap<>(16);
        JobResult jobResult = null;
        String appId = (String) map.get("appId");
        String entityId = (String) map.get("entityId");
        // Starts as an empty bean, so the finally block still has a non-null bean to read the
        // number from when the query throws.
        McRptSchemeBean schemeBean = new McRptSchemeBean();
        try {
            //执行方案
            schemeBean = McRptSchemeService.getInstance().query(D.l(map.get("schemeId")));
            feedbackProgressMc(0);
            AppTypeEnum appTypeEnum = ModelCacheHelper.get(schemeBean.getModelId()).getModel().getAppTypeEnum();
            AbstractMcRptSchemeExecuteService service = SpiServiceFactory.getInstance(appTypeEnum, "McRptSchemeExecuteService");
            service.setTask(this);
            service.setSchemeBean(schemeBean);
            // The service receives the full job map, including appId and entityId, not only the
            // scheme id.
            EpbsOperationResult result = service.execute(map);
            if (result.isSuccess()) {
                jobResult = new JobResult("200", ResManager.loadKDString("执行上报成功。", "McRptSchemeExecuteTask_2" , "epm-epbs-business"));
            } else {
                jobResult = new JobResult("201", result.getMsg());
            }
            data.put("result", jobResult);
            feedbackProgress(100);
            feedbackCustomdata(data);
        } catch (Throwable e) {
            log.error("上报执行失败：", e);
            jobResult = new JobResult("500", CommonServiceHelper.getStackTraceStr(e));
            data.put("result", jobResult);
            feedbackCustomdata(data);
        } finally {
            //LOG操作日志记录
            OperationTypeInfo operationTypeInfo = new OperationTypeInfo("bar_rpt", new MultiLangEnumBridge("方案上报", "McRptSchemeExecuteTask_3", "epm-epbs-business"));
            // Only a 200 result logs success. A 201 result, a 500 result or a null jobResult all
            // write the failure entry.
            if (jobResult != null && jobResult.getCode().equals("200")) {
                OperationLogUtil.writeLog(appId, entityId, operationTypeInfo, new MultiLangEnumBridge("方案“%s”执行上报成功。", "McRptSchemeExecuteTask_4", "epm-epbs-business", schemeBean.getNumber()), schemeBean.getNumber());
            } else {
                OperationLogUtil.writeLog(appId, entityId, operationTypeInfo, new MultiLangEnumBridge("方案“%s”执行分发失败。", "McRptSchemeExecuteTask_5", "epm-epbs-business", schemeBean.getNumber()), schemeBean.getNumber());
            }
            feedbackProgress(100);
        }
    }

}

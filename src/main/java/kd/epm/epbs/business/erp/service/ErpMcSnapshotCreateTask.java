/*
 * Scheduled task that runs ERP snapshot generation. It resolves the app type from the "appNum"
 * task parameter and fetches that app's "ErpMcSnapshotService" SPI implementation. It then
 * executes that implementation with the whole parameter map. The outcome is reported as custom
 * data with success, msg and data keys, and progress is reported as 10 at the start and 100 at the
 * end.
 */
package kd.epm.epbs.business.erp.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.spi.ISpiService;
import kd.epm.epbs.business.spi.SpiServiceFactory;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class ErpMcSnapshotCreateTask extends AbstractTask {

    private static Log log = LogFactory.getLog(ErpMcSnapshotCreateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> res = new HashMap<>(16);
        try {
            this.feedbackProgress(10);
            log.info("开始Erp的快照数据生成。");
            AppTypeEnum appNum = AppTypeEnum.getEnumByAppnum(D.s(map.get("appNum")));
            EpbsAppContext<Map<String, Object>> context = new EpbsAppContext<>(appNum, map);
            ISpiService<EpbsAppContext<Map<String, Object>>, EpbsOperationResult> service =
                    SpiServiceFactory.getSpiInstance(appNum, "ErpMcSnapshotService");
            EpbsOperationResult result = service.execute(context);
            res.put("success", result.isSuccess());
            res.put("msg", result.getMsg());
            res.put("data", result.getData());
        } catch (Exception e) {
            log.error("Erp的快照数据生成异常。", e);
            res.put("success", false);
            res.put("msg", e.getMessage());
        } finally {
            feedbackCustomdata(res);
            this.feedbackProgress(100);
            log.info("结束Erp的快照数据生成。");
        }
    }
}

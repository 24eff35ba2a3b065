package kd.epm.epbs.business.erp.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.business.erp.report.service.ErpMcRptSchemeExecRecordService;
import kd.epm.epbs.business.erp.report.service.McRecSchemeService;
import kd.epm.epbs.business.erp.report.service.McRptSchemeService;
import kd.epm.epbs.business.spi.SpiServiceFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * Event handlers the integration platform calls when a copy run ends (msvc://epm.epbs.
 * ErpIntegrationStartUpCallBackService.&lt;method&gt;). The source-system handlers run in the tenant
 * the data came from, the target-system ones in the tenant it went to. Each gets the run: the
 * trigger number, the message of a failure and the parameters the trigger ran with.
 * Distribution (master to child): the trigger number is "epbs_mc_&lt;batchId&gt;_&lt;tenantId&gt;".
 * Report (child to master): the trigger ran with the execution record id as fbatchid.
 */
public class ErpIntegrationStartUpCallBackService {

    private static final Log log = LogFactory.getLog(ErpIntegrationStartUpCallBackService.class);

    public static final String TRIGGER_NUMBER = "triggerNumber";

    public static final String MESSAGE = "message";

    public static final String PARAMS = "params";

    /**
     * Master: the tenant's records of the batch have their data copied.
     */
    public void successSrcCallback(Map<String, Object> param) {
        Pair<Long, String> batchTenant = ErpIscIntegrateService.getBatchIdAndSrcCstyTenantId((String) param.get(TRIGGER_NUMBER));
        McSchemeRecordService.getInstance().upStatusByCtsyTenantId(batchTenant.p1, IDUtils.toLong(batchTenant.p2),
                McSchemeRecordStatusEnum.INTEGRATION_SUCCESS, null);
    }

    public void failedSrcCallback(Map<String, Object> param) {
        Pair<Long, String> batchTenant = ErpIscIntegrateService.getBatchIdAndSrcCstyTenantId((String) param.get(TRIGGER_NUMBER));
        McSchemeRecordService.getInstance().upStatusByCtsyTenantId(batchTenant.p1, IDUtils.toLong(batchTenant.p2),
                McSchemeRecordStatusEnum.INTEGRATION_FAIL, (String) param.get(MESSAGE));
    }

    /**
     * Child: each notice of the batch is taken in by the app's notice service (the common one when
     * the app has none), and the master's record then waits for the child to receive it. A notice
     * that fails is reported to the master by the notice service itself.
     */
    public void successTarCallback(Map<String, Object> param) {
        for (McSchemeNoticeBean bean : queryNotices((String) param.get(TRIGGER_NUMBER))) {
            AbstractErpMcNoticeService service = SpiServiceFactory.getInstance(AppTypeEnum.getEnumByAppnum(bean.getAppNum()),
                    "ErpMcNoticeService", CommonErpMcNoticeService::new);
            if (service.execute(Collections.singletonList(bean)).isSuccess()) {
                McSchemeNoticeService.getInstance().noticeMasterRecordStatus(Collections.singletonList(bean),
                        McSchemeRecordStatusEnum.WAIT_RECEIVE, null);
            }
        }
    }

    /**
     * Child: what arrived of the failed batch is dropped; the master copies it again on retry.
     */
    public void failedTarCallback(Map<String, Object> param) {
        Pair<Long, String> batchTenant = ErpIscIntegrateService.getBatchIdAndSrcCstyTenantId((String) param.get(TRIGGER_NUMBER));
        log.error("erp batch " + batchTenant.p1 + " integration failed: " + param.get(MESSAGE));
        ErpMcToDoListHepler.deleteMcToDoList(null, batchTenant.p1);
    }

    /**
     * The child's notices of the batch; the notice's tenant info is "&lt;master&gt;:&lt;tenantId&gt;:&lt;account&gt;".
     */
    private List<McSchemeNoticeBean> queryNotices(String triggerNumber) {
        Pair<Long, String> batchTenant = ErpIscIntegrateService.getBatchIdAndSrcCstyTenantId(triggerNumber);
        return McSchemeNoticeService.getInstance().queryList(new QFilter("batchid", "=", batchTenant.p1), -1).stream()
                .filter(e -> batchTenant.p2.equals(e.getTenantinfo().split(":")[1])).collect(Collectors.toList());
    }

    /**
     * Child: the upload is copied; the record waits for the master to receive it, and the master is
     * told so.
     */
    public void successSrcCallback2Rpt(Map<String, Object> param) {
        ErpMcRptSchemeExecRecordService.getInstance().syncIscIntegerationSuccess(getRptScheme(param));
    }

    public void failedSrcCallback2Rpt(Map<String, Object> param) {
        McRptSchemeBean scheme = getRptScheme(param);
        ErpMcRptSchemeExecRecordService.getInstance().updateStatus(scheme.getDetail(), McSchemeRecordStatusEnum.INTEGRATION_FAIL,
                (String) param.get(MESSAGE));
    }

    /**
     * Master: the receive scheme of the upload (same id as the child's record) waits to be received,
     * marked as integrated data.
     */
    public void successTarCallback2Rpt(Map<String, Object> param) {
        McRecSchemeBean bean = McRecSchemeService.getInstance().get(getRecordId(param));
        if (bean != null && (bean.getStatus() == McRecSchemeStatusEnum.NULL || bean.getStatus() == McRecSchemeStatusEnum.WAIT)) {
            McRecSchemeService.getInstance().updateStatus2WaitByIsc(bean);
        }
    }

    /**
     * Master: nothing arrived to receive; the child's record shows the failure.
     */
    public void failedTarCallback2Rpt(Map<String, Object> param) {
        log.error("erp report " + getRecordId(param) + " integration failed: " + param.get(MESSAGE));
    }

    private Long getRecordId(Map<String, Object> param) {
        return IDUtils.toLong(((Map<?, ?>) param.get(PARAMS)).get("fbatchid"));
    }

    private McRptSchemeBean getRptScheme(Map<String, Object> param) {
        McRptSchemeExecuteRecordBean record = ErpMcRptSchemeExecRecordService.getInstance().get(getRecordId(param));
        McRptSchemeBean scheme = McRptSchemeService.getInstance().query(record.getSchemeId());
        scheme.setDetail(record);
        return scheme;
    }
}

/*
 * Drives one report-scheme run as a resumable series of stages. check first creates or reloads the
 * execution record. Then the pre-notice and pre-data sync, snapshot generation and integration
 * start each run only while the record's status compares below the status that stage reaches, so a
 * retried record skips stages it already passed. Each failing stage stores its own fail status on
 * the record and returns a failed result. A cache flag keyed by the record id is put before every
 * stage and while polling, and removed in finally. setTask and setSchemeBean must be called before
 * execute, which passes the stored bean and the request map to executeCore.
 */
package kd.epm.epbs.business.erp.report.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;
import kd.epm.epbs.business.erp.report.task.McRptSchemeExecuteTask;
import kd.epm.epbs.business.erp.service.IErpIntegrateService;
import kd.epm.epbs.business.spi.ISpiService;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.thirdapp.isc.IscServiceHelper;
import kd.epm.epbs.common.thirdapp.isc.bean.IscResult;
import kd.epm.epbs.common.thirdapp.isc.bean.IscStateResult;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;

public abstract class AbstractMcRptSchemeExecuteService implements ISpiService<Map<String, Object>, EpbsOperationResult> {


    protected static Log log = LogFactory.getLog(McRptSchemeExecuteTask.class);

    private McRptSchemeExecuteTask task;

    public final void setTask(McRptSchemeExecuteTask task) {
        this.task = task;
    }

    private static String CACHE_KEY = "erp_rpt.";


    /**
     * Scheme run by execute; check fills in its detail record and batch id.
     */
    private McRptSchemeBean schemeBean;

    public final void setSchemeBean(McRptSchemeBean schemeBean) {
        this.schemeBean = schemeBean;
    }


    protected void feedbackProgressMc(int progress) {

        task.feedbackProgressMc(progress);

    }

    /**
     * Returns the failed check result unchanged, the first failed stage's result, the exception's
     * message on any exception, or an empty success result once the integration wait ends.
     */
    protected EpbsOperationResult executeCore(McRptSchemeBean schemeBean, Map<String, Object> map) {

        EpbsOperationResult result = check(schemeBean, map);

        try {
            // The check runs outside the try, but this early return still reaches the finally
            // block, where the null test covers a detail that a failed check never set.
            if (!result.isSuccess()) {
                return result;
            }
            feedbackProgressMc(10);

            setFlagCache(schemeBean.getDetail().getId());

            McRptSchemeExecuteRecordBean detail = schemeBean.getDetail();

            // A compareTo result below 1 means the status is at or before VALIDATE_FAIL, so
            // records that failed validation, or whose status compares lower, rerun the pre-notice
            // step.
            if (detail.getStatus().compareTo(McSchemeRecordStatusEnum.VALIDATE_FAIL.getNumber()) < 1) {
                //执行预处理接口
                detail.setStatus(McSchemeRecordStatusEnum.NULL.getNumber());
                CustomApiResult<String> customApiResult = McRptSchemeService.getInstance().sendPreNotice(schemeBean);
                if (!customApiResult.isStatus()) {
                    ErpMcRptSchemeExecRecordService.getInstance().updateStatus(schemeBean.getDetail(), McSchemeRecordStatusEnum.VALIDATE_FAIL, customApiResult.getMessage());
                    return new EpbsOperationResult(false, customApiResult.getMessage());
                }
                feedbackProgressMc(15);
                // The pre-notice response data goes to the subclass, after which the detail's
                // config field is saved to the record.
                syncPreData(schemeBean, customApiResult.getData());
                ErpMcRptSchemeExecRecordService.getInstance().update(schemeBean.getDetail(), "config", schemeBean.getDetail().getConfig());

            }

            setFlagCache(schemeBean.getDetail().getId());

            if (detail.getStatus().compareTo(McSchemeRecordStatusEnum.SNAPSHOT_SUCCESS.getNumber()) < 0) {

                //生成快照数
                EpbsOperationResult<Integer> genSnapshotRes = genSnapshot(schemeBean);
                // A snapshot run that yields zero rows counts as a failure, the same as an
                // unsuccessful result.
                if (!genSnapshotRes.isSuccess() || genSnapshotRes.getData() <= 0) {
                    ErpMcRptSchemeExecRecordService.getInstance().updateStatus(schemeBean.getDetail(), McSchemeRecordStatusEnum.SNAPSHOT_FAIL, genSnapshotRes.getMsg());
                    return genSnapshotRes;
                }
                // Stores the snapshot row count as the record's total, together with the
                // SNAPSHOT_SUCCESS status.
                ErpMcRptSchemeExecRecordService.getInstance().updateStatusAndTotalCount(schemeBean.getDetail(), McSchemeRecordStatusEnum.SNAPSHOT_SUCCESS, genSnapshotRes.getData());
                feedbackProgressMc(35);
            }

            setFlagCache(schemeBean.getDetail().getId());

            if (detail.getStatus().compareTo(McSchemeRecordStatusEnum.INTEGRATION_SUCCESS.getNumber()) < 0) {
                IscResult iscResult = startIntegrate(schemeBean);
                if (!iscResult.isSuccess()) {
                    ErpMcRptSchemeExecRecordService.getInstance().updateStatus(schemeBean.getDetail(), McSchemeRecordStatusEnum.INTEGRATION_FAIL, iscResult.getMessage());
                    return new EpbsOperationResult(false, iscResult.getMessage());
                } else {
                    feedbackProgressMc(40);
                    // The execution id is saved on the record, while the execution number is
                    // queued for waitIntegrate to poll.
                    schemeBean.getDetail().setExecId(iscResult.getExecutionId());
                    ErpMcRptSchemeExecRecordService.getInstance().update(schemeBean.getDetail(), "execid", schemeBean.getDetail().getExecId());
                    executionNums.add(iscResult.getExecutionNumber());
                }
            }
            // A record that stopped at NOTICE_FAIL has its integration success state synced again
            // through the record service.
            if (detail.getStatus().equals(McSchemeRecordStatusEnum.NOTICE_FAIL.getNumber())) {
                ErpMcRptSchemeExecRecordService.getInstance().syncIscIntegerationSuccess(schemeBean);
            }
            waitIntegrate(executionNums);
            return new EpbsOperationResult();
        } catch (Exception e) {
            log.error(e);
            ErpMcRptSchemeExecRecordService.getInstance().updateStatusToFail(schemeBean.getDetail(), e.getMessage());
            return new EpbsOperationResult(false, e.getMessage());
        } finally {
            if (schemeBean.getDetail()!=null){
                AppCacheServiceHelper.remove(CACHE_KEY + schemeBean.getDetail().getId());
            }
        }
    }

    private static void setFlagCache(Long id) {
        // Putting the same key again renews the flag with a timeout argument of 3600; callers
        // refresh it before each stage and every 30 polling rounds.
        AppCacheServiceHelper.put(CACHE_KEY + id, "1", 3600);
    }


    /**
     * Filled by executeCore and drained by waitIntegrate, which removes finished executions from
     * it.
     */
    private List<String> executionNums = new ArrayList<>(2);


    /**
     * 等待方案执行完毕，有2种情况
     * 1、执行完毕
     * 2、等待超时（4个小时）
     */
    private void waitIntegrate(Collection<String> executionNums) {
        int start = 0;
        // The loop is limited to 14400 rounds; with a one-second sleep per round this gives the
        // four-hour timeout, plus the time spent polling.
        int maxTime = 3600 * 4;
        // Iterating a snapshot array lets the loop remove entries from the field list without
        // disturbing the for-each.
        String[] array = executionNums.toArray(new String[0]);
        // The loop ends when the field list is empty or the round limit is reached.
        while (CollectionUtils.isNotEmpty(this.executionNums) && start < maxTime) {
            try {
                for (String executionNum : array) {
                    IscStateResult executionState = IscServiceHelper.getExecutionState(executionNum);
                    // An execution whose state is anything other than "C" or "R" is removed from
                    // the list and no longer keeps the loop waiting.
                    if (!("C".equals(executionState.getState()) || "R".equals(executionState.getState()))) {
                        this.executionNums.remove(executionNum);
                    }
                }

                Thread.sleep(1000);
                start++;
                // Every 30 rounds the cache flag is renewed, so it stays present during long
                // waits.
                if (start % 30 == 0) {
                    setFlagCache(schemeBean.getDetail().getId());
                }
            } catch (InterruptedException e) {
                // An interrupt is logged, the thread's interrupt flag is restored and the wait
                // ends.
                log.error(e);
                Thread.currentThread().interrupt();
                return;
            }
        }

    }

    protected abstract void deleteSnapshotRecord(McRptSchemeBean schemeBean);

    protected abstract EpbsOperationResult<Integer> genSnapshot(McRptSchemeBean schemeBean);


    protected abstract IErpIntegrateService<McRptSchemeBean> getIscIntegrateService(McRptSchemeBean schemeBean);

    protected IscResult startIntegrate(McRptSchemeBean schemeBean) {
        return getIscIntegrateService(schemeBean).startIntegrate(schemeBean);
    }

    private EpbsOperationResult check(McRptSchemeBean schemeBean, Map<String, Object> map) {
        McRptSchemeExecuteRecordBean bean = null;
        String dimConfigs = (String) map.get("dimMemberJson");
        // When D.x holds for the is_try entry, the request retries an existing record identified
        // by batchId instead of creating a new one.
        if (D.x(map.get("is_try"))) {
            Long batchId = IDUtils.toLong(map.get("batchId"));
            bean = ErpMcRptSchemeExecRecordService.getInstance().get(batchId);
            // Only a record whose status passes isFail accepts a retry; a missing record is
            // rejected the same way.
            if (bean == null || !McSchemeRecordStatusEnum.isFail(bean.getStatus())) {
                return new EpbsOperationResult(false, ResManager.loadKDString("方案“%s”不支持重复上报。",
                        "AbstractMcRptSchemeExecuteService_1", "epm-epbs-business", schemeBean.getNumber()));
            }
            // A record that failed validation is deleted and saved again before the rerun.
            if (McSchemeRecordStatusEnum.VALIDATE_FAIL.getNumber().equals(bean.getStatus())) {
                //校验失败要删除字段后重写
                ErpMcRptSchemeExecRecordService.getInstance().deleteAndSave(schemeBean, bean);
            }
        } else {

            //判断是否能保存
            EpbsOperationResult check = ErpMcRptSchemeExecRecordService.getInstance().check(schemeBean, dimConfigs);
            // The record service's check of the scheme and the dimension member JSON decides
            // whether a new record may be saved; a failed result is returned as is.
            if (!check.isSuccess()) {
                return check;
            }

            if (bean != null && !(McSchemeRecordStatusEnum.ALL_RECEIVE.getNumber().equals(bean.getStatus()) || McSchemeRecordStatusEnum.CANCEL.getNumber().equals(bean.getStatus()))) {
                return new EpbsOperationResult(false, ResManager.loadKDString("方案“%s”存在未完成的上报记录。",
                        "AbstractMcRptSchemeExecuteService_2", "epm-epbs-business", schemeBean.getNumber()));
            }

            //生成执行记录
            bean = ErpMcRptSchemeExecRecordService.getInstance().save(schemeBean, dimConfigs);

        }

        // Both branches end here with a record, so executeCore can read the detail and its id.
        schemeBean.setDetail(bean);
        schemeBean.setBatchId(bean.getId());
        return EpbsOperationResult.successOf(schemeBean);

    }


    @Override
    public EpbsOperationResult execute(Map<String, Object> map) {

        // Uses the bean given to setSchemeBean, not anything in the map.
        return executeCore(schemeBean,map);
    }

    public abstract void syncPreData(McRptSchemeBean schemeBean, String preData);

}

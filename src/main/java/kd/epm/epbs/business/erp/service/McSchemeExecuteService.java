/*
 * Distributes multi-company schemes to target tenants. For each scheme, execute takes a
 * distributed lock and replaces the previous batch with a fresh batch id. It then creates one
 * record per target entry, pre-notifies and validates each tenant, builds a snapshot through the
 * app's ERP task, and starts one integration per tenant, after which it polls those integrations
 * until they end. Record statuses advance through validation, snapshot, integration and notice,
 * and retryDistribution resumes a single target from the stage its record shows. A cache flag
 * keyed by batch id marks a batch as being worked on, and checkStatus2Distributing reads it to
 * tell a live run from an abandoned one. The fields mcDisRecordMap and executionNums carry state
 * between the steps of one run, so callers obtain a new instance per run.
 */
package kd.epm.epbs.business.erp.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McSchemeRecordBean;
import kd.epm.epbs.business.erp.bean.McSchemeTarBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordOpStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeTarStatusEnum;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppDatasetEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;
import kd.epm.epbs.common.thirdapp.isc.IscServiceHelper;
import kd.epm.epbs.common.thirdapp.isc.bean.IscResult;
import kd.epm.epbs.common.thirdapp.isc.bean.IscStateResult;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.AsynTaskHelper;

import org.jetbrains.annotations.NotNull;

public class McSchemeExecuteService {
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(McSchemeExecuteService.class);

    /**
     * Optional scheduler task set by the caller; feedbackProgress only tests it for null.
     */
    private AbstractTask task;

    /**
     * Records built by the latest createRecordHead call, keyed by target entry id; execute reads
     * it after pre-notification to see whether any record was marked VALIDATE_FAIL.
     */
    private Map<Long, McSchemeRecordBean> mcDisRecordMap;


    /**
     * Returns a new object on every call, so the per-run fields are never shared between two runs.
     */
    public static McSchemeExecuteService getInstance() {
        return new McSchemeExecuteService();
    }

    public void setTask(AbstractTask task) {
        this.task = task;
    }

    private void feedbackProgress() {
        if (task != null) {
        }
    }

    /**
     * Execution numbers of integrations that started successfully; waitIntegrate removes each one
     * once it is no longer running. In execute it collects numbers from every scheme of the call
     * before the single wait.
     */
    private List<String> executionNums = new ArrayList<>(2);

    private McSchemeExecuteService() {
    }

    /**
     * One key per batch, e.g. batch id 42 gives mc_disscheme&execute_flag_42; the create, remove,
     * retry and status-check paths must all build the key here so they agree.
     */
    private static String genFlagCacheKey(Long batchId) {
        return "mc_disscheme&execute_flag_" + batchId;
    }

    private void createFlagCache(Long batchId) {
        // Only a non-empty value matters to readers of the flag; the lifetime of 10800 lets the
        // entry lapse by itself if a run dies before removing it.
        AppCacheServiceHelper.put(genFlagCacheKey(batchId), "1", 10800);
    }

    private void removeFlagCache(Long batchId) {
        AppCacheServiceHelper.remove(genFlagCacheKey(batchId));
    }

    /**
     * Runs each scheme in turn and returns scheme id to error message for those that failed; a
     * scheme that started integration without error gets no entry. A failure in one scheme,
     * including a lock held by another run, is recorded and the loop continues with the next
     * scheme.
     */
    public Map<Long, String> execute(List<Long> schemeIdList) {
        McSchemeService mcSchemeService = McSchemeService.getInstance();
        List<McSchemeBean> mcSchemeBeans = mcSchemeService.queryList(schemeIdList);
        // 定义map，存放执行异常的方案id和异常信息
        Map<Long, String> result = new HashMap<>(16);
        // Schemes that got their lock, so their flags can be removed after all integrations have
        // been waited for.
        List<McSchemeBean> lockedBeans = new ArrayList<>(mcSchemeBeans.size());
        for (McSchemeBean mcSchemeBean : mcSchemeBeans) {
            // Lock named by scheme id; a concurrent execute of the same scheme fails tryLock and
            // is reported as already running instead of waiting.
            try (DLock lock = DLock.create("mc_execute&" + mcSchemeBean.getId()).fastMode()) {
                boolean locked = lock.tryLock(1000);
                if (locked) {
                    try {
                        lockedBeans.add(mcSchemeBean);
                        // At this point getBatchId still returns the previous batch, because
                        // initMcScheme assigns the new one just below.
                        createFlagCache(mcSchemeBean.getBatchId());
                        // 1、判断状态并删除旧的信息
                        log.debug("erp方案【" + mcSchemeBean.getNumber() + "】开始分发");
                        // checkStatus inside may throw KDBizException when earlier targets are
                        // pending or failed; the outer catch turns it into this scheme's message.
                        initMcScheme(mcSchemeBean);

                        // 2、创建新执行记录
                        log.debug("erp方案【" + mcSchemeBean.getNumber() + "】创建分发记录");
                        // The returned map is the same object stored in mcDisRecordMap, so later
                        // status changes on its beans are visible through both.
                        Map<Long, McSchemeRecordBean> disRecordBeans = createRecordHead(mcSchemeBean);

                        // 3、校验并预通知子租户
                        log.debug("erp方案【" + mcSchemeBean.getNumber() + "】校验并预通知子租户");
                        // err holds only exception text, so the status check below is what detects
                        // tenants whose send returned a failed result.
                        String err = addPreNoticeValidate(mcSchemeBean, disRecordBeans);
                        // addPreNoticeValidate sets VALIDATE_FAIL on the in-memory beans, so this
                        // check catches a failed tenant even when err is empty; snapshot and
                        // integration are then skipped for the scheme.
                        if (mcDisRecordMap.values().stream().anyMatch(r -> r.getStatus().equals(McSchemeRecordStatusEnum.VALIDATE_FAIL.getNumber()))) {
                            result.put(mcSchemeBean.getId(), String.format(ResManager.loadKDString("方案“%1$s”执行分发失败：存在目标租户异常的数据,%2$s", "McSchemeExecuteService_1", "epm-epbs-business"), mcSchemeBean.getName(), err));
                            continue;
                        }

                        // 4、生成快照
                        log.debug("erp方案【" + mcSchemeBean.getNumber() + "】开始生成快照");
                        // A failed snapshot stops this scheme before any integration starts; the
                        // record statuses were already updated inside createSnapshot.
                        EpbsOperationResult msRes = createSnapshot(mcSchemeBean, disRecordBeans);
                        if (!msRes.isSuccess()) {
                            result.put(mcSchemeBean.getId(), String.format(ResManager.loadKDString("方案“%1$s”执行分发失败：%2$s。", "McSchemeExecuteService_2", "epm-epbs-business"), mcSchemeBean.getName(), msRes.getMsg()));
                            continue;
                        }

                        // 5、集成平台执行集成
                        log.debug("erp方案【" + mcSchemeBean.getNumber() + "】开始集成");
                        // Set again because the bean now carries the new batch id, which
                        // integration and later status checks use to look up the flag.
                        createFlagCache(mcSchemeBean.getBatchId());
                        // A failure for one tenant does not stop the others; the joined messages
                        // become this scheme's error.
                        String msg = startIntegrateScheme(mcSchemeBean, disRecordBeans.values());
                        if (StringUtils.isNotEmpty(msg)) {
                            result.put(mcSchemeBean.getId(), String.format(ResManager.loadKDString("方案“%1$s”执行分发失败：%2$s。", "McSchemeExecuteService_2", "epm-epbs-business"), mcSchemeBean.getName(), msg));
                        }
                    } finally {
                        // Releases the lock explicitly before the try-with-resources closes the
                        // DLock, on both normal exit and continue.
                        lock.unlock();
                    }
                } else {
                    result.put(mcSchemeBean.getId(), String.format(ResManager.loadKDString("方案“%1$s”执行分发失败：已经在执行中，请稍后再试。", "McSchemeExecuteService_3", "epm-epbs-business"), mcSchemeBean.getName()));
                }
            } catch (Exception e) {
                log.error("erp方案【" + mcSchemeBean.getNumber() + "】异常", e);
                result.put(mcSchemeBean.getId(), String.format(ResManager.loadKDString("方案“%1$s”执行分发失败：%2$s", "McSchemeExecuteService_4", "epm-epbs-business"), mcSchemeBean.getName(), e.getMessage()));
            }
        }
        // One wait covers the integrations of every scheme in this call, so flags stay set while
        // any of them is still running.
        waitIntegrate();
        // Removes each flag under the bean's current batch id, which is the new id assigned by
        // initMcScheme.
        lockedBeans.forEach(b -> removeFlagCache(b.getBatchId()));
        return result;
    }

    /**
     * Polls about once per second for at most 4*60*60 rounds until executionNums is empty. A state
     * other than C or R counts as finished and its number is removed. An interrupt stops the wait
     * at once.
     */
    protected void waitIntegrate() {
        int start = 0;
        int maxTime = 4 * 60 * 60;
        //集成租户方案耗时超过4小时，将会默认强制跳过等待时间
        String[] array = executionNums.toArray(new String[0]);
        while (CollectionUtils.isNotEmpty(executionNums) && start < maxTime) {
            try {
                for (String executionNum : array) {
                    IscStateResult executionState = IscServiceHelper.getExecutionState(executionNum);
                    if (!("C".equals(executionState.getState()) || "R".equals(executionState.getState()))) {
                        // 完成，移除
                        executionNums.remove(executionNum);
                    }
                }
                Thread.sleep(1000);
                start++;
            } catch (InterruptedException e) {
                log.error(e);
                // Restores the interrupt status so code further up can still see that the thread
                // was interrupted.
                Thread.currentThread().interrupt();
                break;
            }
        }

    }

    /**
     * Starts one integration per distinct tenant, not per record; e.g. three records spread over
     * two tenants give two startIntegrate calls. On failure every record of that tenant becomes
     * INTEGRATION_FAIL with the message, which is also appended to the result. On success the
     * execution number is queued for waitIntegrate. Returns an empty string when every start
     * succeeded.
     */
    private String startIntegrateScheme(McSchemeBean mcSchemeBean, Collection<McSchemeRecordBean> recordHead) {
        Set<Long> set = new HashSet<>(16);
        StringBuilder sb = new StringBuilder();
        for (McSchemeRecordBean recordBean : recordHead) {
            set.add(recordBean.getTenantId());
        }
        set.forEach(tenantId -> {
            ErpIscIntegrateService erpIscIntegrateService = new ErpIscIntegrateService();
            IscResult iscResult = erpIscIntegrateService.startIntegrate(mcSchemeBean, tenantId);
            if (!iscResult.isSuccess()) {
                if (StringUtils.isNotEmpty(iscResult.getMessage())) {
                    sb.append(iscResult.getMessage()).append("\n");
                }
                List<Long> ids = recordHead.stream().filter(r -> r.getTenantId() == tenantId).map(r -> r.getId()).collect(Collectors.toList());
                McSchemeRecordService.getInstance().updateStatus(ids, McSchemeRecordStatusEnum.INTEGRATION_FAIL, iscResult.getMessage());
            } else {
                executionNums.add(iscResult.getExecutionNumber());
            }
        });

        return sb.toString();
    }

    /**
     * Groups one notice bean per record by tenant and sends one pre-notice per tenant. When a send
     * fails or throws, every bean in recordBeans is set to VALIDATE_FAIL in memory, and that
     * tenant's records are set to VALIDATE_FAIL in storage with the message. Returns the
     * concatenated exception messages only; a failed result that was returned without an exception
     * adds no text.
     */
    private String addPreNoticeValidate(McSchemeBean mcSchemeBean, Map<Long, McSchemeRecordBean> recordBeans) {
        StringBuilder error = new StringBuilder();
        Map<Long, List<McSchemeNoticeBean>> noticeMap = new HashMap<>(16);

        for (McSchemeRecordBean bean : recordBeans.values()) {
            long tenantId = bean.getTenantId();
            // Creates the tenant's list on first use, so two records of tenant 7 end up in one
            // list and one call.
            List<McSchemeNoticeBean> mcSchemeNoticeBeans = noticeMap.computeIfAbsent(tenantId, k -> new ArrayList<>(10));
            McSchemeNoticeBean noticeBean = getNoticeBean(mcSchemeBean, bean);
            mcSchemeNoticeBeans.add(noticeBean);
        }
        CustomApiResult customApiResult = null;
        for (Map.Entry<Long, List<McSchemeNoticeBean>> entry : noticeMap.entrySet()) {
            try {
                customApiResult = McSchemeNoticeService.getInstance().sentNoticeByTenantId(mcSchemeBean, entry.getKey(), entry.getValue());
            } catch (Exception e) {
                log.error("分发方案执行异常：", e);
                customApiResult = CustomApiResult.fail("001", e.getMessage());
                error.append(e.getMessage());
            } finally {
                // A null result means the send neither returned nor threw normally, and it is
                // treated as a failure with a fixed message.
                if (customApiResult == null) {
                    customApiResult = CustomApiResult.fail("001", "unkown exception.");
                }
                if (!customApiResult.isStatus()) {
                    for (McSchemeRecordBean recordBean : recordBeans.values()) {
                        recordBean.setStatus(McSchemeRecordStatusEnum.VALIDATE_FAIL.getNumber());
                    }
                    List<Long> recordIds = recordBeans.values().stream().filter(r -> r.getTenantId() == entry.getKey()).map(r -> r.getId()).collect(Collectors.toList());
                    McSchemeRecordService.getInstance().updateStatus(recordIds, McSchemeRecordStatusEnum.VALIDATE_FAIL, customApiResult.getMessage());
                }
            }
        }
        return error.toString();
    }

    /**
     * Runs checkStatus against the previous batch, then assigns a new global batch id and persists
     * it with the distribution time. When a previous batch existed, its snapshot details and
     * trigger scheme are deleted. Its records are deleted too when any were found. The check comes
     * first so that a rejected scheme keeps its old batch id.
     */
    private void initMcScheme(McSchemeBean mcSchemeBean) {
        // 校验方案是否可以分发，以及子租户回传的状态是否合法
        Set<String> stat = checkStatus(mcSchemeBean);
        // 如果可以，则删除之前的分发信息
        Long oldBatchId = mcSchemeBean.getBatchId();
        long batchId = GlobalIdUtil.genGlobalLongId();
        mcSchemeBean.setBatchId(batchId);
        McSchemeService.getInstance().updateDisTimeAndBatchId(mcSchemeBean);
        // A missing old batch id means the scheme never ran, so there is nothing left to clean up.
        if (!IDUtils.isNull(oldBatchId)) {
            QFilter qf = new QFilter("batchId", "=", oldBatchId);
            // 存在旧的分发记录时删除
            if (CollectionUtils.isNotEmpty(stat)) {
                DeleteServiceHelper.delete("epbs_mc_scheme_record", new QFilter[]{qf});
            }
            // 删除这个快照信息
            DeleteServiceHelper.delete("epbs_mc_snapshot_detail", qf.toArray());
            ErpIscIntegrateService.deleteTriggerScheme(oldBatchId);
        }
    }

    /**
     * Creates the snapshot only when isNeedAllDistribute accepts the record statuses; otherwise it
     * succeeds at once. The app's ERP task runs asynchronously, and waitAsynTaskCallBack blocks
     * until its callback has run. In the finally block, records whose status is at or below NULL,
     * or at SNAPSHOT_FAIL, move to SNAPSHOT_SUCCESS or SNAPSHOT_FAIL both in memory and in
     * storage.
     */
    private EpbsOperationResult createSnapshot(McSchemeBean mcSchemeBean, Map<Long, McSchemeRecordBean> recordBeans) {
        // 前置判断执行方案是否是全行业包（全包的时候才需要生成快照，否则不生成到ms中）
        EpbsOperationResult msRes = new EpbsOperationResult(false, null);
        try {
            if (McSchemeRecordStatusEnum.isNeedAllDistribute(recordBeans.values().stream().map(r -> r.getStatus()))) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("batchId", mcSchemeBean.getBatchId());
                map.put("schemeId", mcSchemeBean.getId());
                map.put("modelId", mcSchemeBean.getModelId());
                map.put("bizModelId", mcSchemeBean.getBizModelId());

                // The scheme's app type chooses which app service runs the ERP task and is passed
                // on as appNum.
                AppTypeEnum appType = AppTypeEnum.getEnumByAppnum(mcSchemeBean.getAppType());
                map.put("appNum", appType.getAppNum());

                EpbsAppContext epbsAppContext = new EpbsAppContext(appType, map);

                EpbsOperationResult result = AppBizServiceHelper.proxy(epbsAppContext.getAppType()).executeErpTask(epbsAppContext);
                // The ERP task call returns the id of the asynchronous task in its data, and the
                // wait below uses it.
                String taskId = (String) result.getData();
                // The lambda needs an effectively final variable; it refers to the same object as
                // msRes, so the callback's changes reach the finally block and the caller.
                EpbsOperationResult finalMsRes = msRes;
                AsynTaskHelper.waitAsynTaskCallBack(taskId, asynResult -> {
                    if (asynResult.getProgress() == 100) {
                        String data = asynResult.getData();
                        if (StringUtils.isNotEmpty(data)) {
                            JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                            // The task's data is a JSON object with a boolean success and, on
                            // failure, a msg text or a data object holding the tenant's error
                            // details.
                            if (dataObj.getBoolean("success")) {
                                finalMsRes.setSuccess(true);
                            } else {
                                finalMsRes.setMsg(dataObj.getString("msg"));
                                if (!StringUtils.isEmpty(dataObj.getString("msg"))) {
                                    finalMsRes.setMsg(dataObj.getString("msg"));
                                } else if (dataObj.get("data") != null) {
                                    // 取子租户的执行异常详细信息
                                    finalMsRes.setMsg(dataObj.get("data").toString());
                                }
                            }
                        }
                    }
                });
            } else {
                msRes.setSuccess(true);
            }
        } catch (Exception e) {
            log.error(e);
            // Replacing msRes before returning means the finally block sees this failed result and
            // marks records SNAPSHOT_FAIL with the exception message.
            msRes = new EpbsOperationResult(false, e.getMessage());
            return msRes;
        } finally {
            if (msRes != null) {
                McSchemeRecordStatusEnum mcSchemeRecordStatusEnum = msRes.isSuccess() ?
                        McSchemeRecordStatusEnum.SNAPSHOT_SUCCESS : McSchemeRecordStatusEnum.SNAPSHOT_FAIL;

                List<Long> recordIds = new ArrayList<>(2);
                for (McSchemeRecordBean recordBean : recordBeans.values()) {
                    // Status numbers are compared as strings against NULL's number, so a record
                    // that already reached a later stage such as SNAPSHOT_SUCCESS keeps its
                    // status.
                    if (recordBean.getStatus().compareTo(McSchemeRecordStatusEnum.NULL.getNumber()) <= 0
                            || recordBean.getStatus().equals(McSchemeRecordStatusEnum.SNAPSHOT_FAIL.getNumber())) {
                        recordBean.setStatus(mcSchemeRecordStatusEnum.getNumber());
                        recordIds.add(recordBean.getId());
                    }
                }
                McSchemeRecordService.getInstance().updateStatus(recordIds, mcSchemeRecordStatusEnum, msRes.getMsg());
            }
        }
        return msRes;
    }

    /**
     * Returns the distinct record statuses of the scheme's current batch; the set is empty when
     * the batch id is 0 or the batch has no records. It throws when canDistribute rejects the set
     * and the scheme status derived from it is not ALL_RECEIVE, so pending or failed targets block
     * a new run.
     */
    protected Set<String> checkStatus(McSchemeBean mcSchemeBean) {
        Set<String> statusSet = Collections.emptySet();
        if (mcSchemeBean.getBatchId() != 0) {
            // 1、校验方案的状态是否可以分发，是否子租户存在待接受、分发失败的记录
            QFilter qFilter = new QFilter("batchId", "=", mcSchemeBean.getBatchId());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epbs_mc_scheme_record", "status", qFilter.toArray());
            statusSet = dynamicObjects.stream().map(row -> row.getString("status")).collect(Collectors.toSet());
            if (!statusSet.isEmpty() && !McSchemeRecordStatusEnum.canDistribute(statusSet)) {
                String status = McSchemeRecordService.getInstance().getSchemeStatusByRecordStatus(statusSet);
                McSchemeTarStatusEnum schemeStatusEnum = McSchemeTarStatusEnum.getMcSchemeStatusEnumByNumber(status);
                if (schemeStatusEnum != McSchemeTarStatusEnum.ALL_RECEIVE) {
                    throw new KDBizException(ResManager.loadKDString("存在待接收或分发失败的分发记录，请处理后再试。", "McSchemeExecuteService_9", "epm-epbs-business"));
                }
            }
        }

        return statusSet;
    }

    /**
     * Allows a notice retry only when the record matching the batch, target model and target
     * business model is NOTICE_FAIL. It throws when that record has any other status, and when the
     * scheme has never run (batch id 0).
     */
    protected void checkRetryNoticeStatus(McSchemeBean mcSchemeBean, McSchemeTarBean tarEntryBean) {
        if (mcSchemeBean.getBatchId() != 0) {
            // 1、校验方案的状态是否可以分发，是否子租户存在待接受、分发失败的记录
            QFilter qFilter = new QFilter("batchId", "=", mcSchemeBean.getBatchId())
                    .and("tarmodel", "=", Long.valueOf(tarEntryBean.getTarModelId()))
                    .and("tarbizmodel", "=", Long.valueOf(tarEntryBean.getTarBizModelId()));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epbs_mc_scheme_record", "status", qFilter.toArray());
            if (!McSchemeRecordStatusEnum.NOTICE_FAIL.getNumber().equals(dynamicObject.getString("status"))) {
                throw new KDBizException(ResManager.loadKDString("目标已经通知成功，请不要重复通知。", "McSchemeExecuteService_5", "epm-epbs-business"));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("目标未执行，不允许重新下发通知。", "McSchemeExecuteService_6", "epm-epbs-business"));
        }
    }

    /**
     * Builds one record bean per target entry, keyed by entry id, so a repeated id keeps only the
     * last bean. It saves all the beans, which gives them ids, and keeps the map in
     * mcDisRecordMap. Any failure, such as a null entry list, is logged and rethrown as a generic
     * business error.
     */
    protected Map<Long, McSchemeRecordBean> createRecordHead(McSchemeBean mcSchemeBean) {
        try {
            // 1、创建分发，校验前端是是否把子租户信息传回后端。
            List<McSchemeTarBean> tarEntryBeanList = mcSchemeBean.getTarEntryBeanList();
            mcDisRecordMap = new HashMap<>(tarEntryBeanList.size());
            for (McSchemeTarBean mcSchemeTarBean : tarEntryBeanList) {
                McSchemeRecordBean mcSchemeRecordBean = new McSchemeRecordBean(mcSchemeBean, mcSchemeTarBean);
                mcDisRecordMap.put(mcSchemeTarBean.getId(), mcSchemeRecordBean);
            }
            // 2、创建并保存，生成的recordBean包含了id
            McSchemeRecordService.getInstance().createAndSaveHead(mcSchemeBean, new ArrayList<>(mcDisRecordMap.values()));
        } catch (Exception e) {
            log.error("数据不完整：", e);
            throw new KDBizException(ResManager.loadKDString("业务数据生成分发记录异常，请联系管理员检查数据。", "McSchemeExecuteService_8", "epm-epbs-business"));
        }
        return mcDisRecordMap;
    }

    /**
     * Resumes one target, found among the current batch's records by tenant, target model and
     * target business model, starting from the stage its status shows. VALIDATE_FAIL resets to
     * NULL and revalidates; SNAPSHOT_FAIL or NULL reruns the snapshot; INTEGRATION_FAIL or
     * SNAPSHOT_SUCCESS restarts the tenant's integration; NOTICE_FAIL resends the notice as
     * WAIT_CONFIRM. A stage that succeeds falls through to the next one in the same call. Returns
     * null on success, when no record matches, or when the lock is busy; otherwise it returns the
     * error text.
     */
    public String retryDistribution(McSchemeBean mcSchemeBean, long tenantId, long tarModelId, long tarBizModelId) {
        QFilter qf = new QFilter("batchid", "=", mcSchemeBean.getBatchId());
        Map<Long, McSchemeRecordBean> map = new HashMap<>(16);
        McSchemeRecordBean bean = null;
        boolean ownsFlag = false;
        // Lock named by scheme id followed by tenant id, so retries for different tenants of one
        // scheme can run side by side.
        try (DLock lock = DLock.create("mc_execute_tartenanId&" + mcSchemeBean.getId() + tenantId).fastMode()) {
            boolean locked = lock.tryLock(1000);
            if (locked) {
                // ownsFlag is true only when no flag existed yet, such as one set by a running
                // execute, and it decides whether the finally block removes the flag.
                ownsFlag = StringUtils.isEmpty(AppCacheServiceHelper.getString(genFlagCacheKey(mcSchemeBean.getBatchId())));
                createFlagCache(mcSchemeBean.getBatchId());
                for (McSchemeRecordBean mcSchemeRecordBean : McSchemeRecordService.getInstance().queryList(qf)) {
                    if (mcSchemeRecordBean.getTarBizModelId() == tarBizModelId &&
                            mcSchemeRecordBean.getTenantId() == tenantId &&
                            mcSchemeRecordBean.getTarModelId() == tarModelId) {
                        bean = mcSchemeRecordBean;
                    }
                    // Every record of the batch goes into map because createSnapshot updates all
                    // eligible records, not only the target.
                    map.put(mcSchemeRecordBean.getId(), mcSchemeRecordBean);
                }
                if (bean != null) {
                    McSchemeRecordStatusEnum oldStatus = McSchemeRecordStatusEnum.getStatus(bean.getStatus());
                    if (McSchemeRecordStatusEnum.VALIDATE_FAIL == oldStatus) {
                        // 校验失败，重做校验
                        McSchemeRecordService.getInstance().updateStatus(Collections.singletonList(bean.getId()), McSchemeRecordStatusEnum.NULL, null);
                        bean.setStatus(McSchemeRecordStatusEnum.NULL.getNumber());
                        String err = addPreNoticeValidate(mcSchemeBean, Collections.singletonMap(bean.getId(), bean));
                        if (StringUtils.isNotEmpty(err)) {
                            return err;
                        }
                        if (McSchemeRecordStatusEnum.VALIDATE_FAIL.getNumber().equals(bean.getStatus())) {
                            return String.format(ResManager.loadKDString("方案“%1$s”执行分发失败：存在目标租户异常的数据,%2$s", "McSchemeExecuteService_1", "epm-epbs-business"), mcSchemeBean.getName(), err);
                        }
                    }
                    // The bean is at NULL either from the start or because the revalidation above
                    // succeeded, and in both cases the snapshot runs next.
                    if (McSchemeRecordStatusEnum.SNAPSHOT_FAIL == oldStatus || McSchemeRecordStatusEnum.NULL.getNumber().equals(bean.getStatus())) {
                        // 快照重做
                        EpbsOperationResult snapshot = createSnapshot(mcSchemeBean, map);
                        if (!snapshot.isSuccess()) {
                            return snapshot.getMsg();
                        }
                        // Sets the flag again after the snapshot, before integration begins.
                        createFlagCache(mcSchemeBean.getBatchId());
                    }
                    if (McSchemeRecordStatusEnum.INTEGRATION_FAIL == oldStatus ||
                            bean.getStatus().equals(McSchemeRecordStatusEnum.SNAPSHOT_SUCCESS.getNumber())) {
                        List<McSchemeRecordBean> collect = map.values().stream().filter(r -> tenantId == r.getTenantId()).collect(Collectors.toList());
                        // Starts integration only when none of the tenant's records has reached
                        // INTEGRATION_SUCCESS or a later number; otherwise an integration already
                        // ran for the tenant and only the wait follows. The target record is
                        // marked INTEGRATION_SUCCESS before the start, and startIntegrateScheme
                        // sets it to INTEGRATION_FAIL if the start fails.
                        if (!collect.stream().anyMatch(r -> r.getStatus().compareTo(McSchemeRecordStatusEnum.INTEGRATION_SUCCESS.getNumber()) >= 0)) {
                            // 如果所有的都小于集成成功，则只能是执行集成失败
                            McSchemeRecordService.getInstance().updateStatus(Collections.singletonList(bean.getId()), McSchemeRecordStatusEnum.INTEGRATION_SUCCESS, null);
                            String s = startIntegrateScheme(mcSchemeBean, collect);
                            if (StringUtils.isNotEmpty(s)) {
                                return s;
                            }
                        }
                        // Waits only on execution numbers queued by this instance, which here
                        // means the ones started by this call.
                        waitIntegrate();
                    }
                    // Reached directly for a NOTICE_FAIL record; the earlier stages do not set
                    // this status themselves.
                    if (McSchemeRecordStatusEnum.NOTICE_FAIL.getNumber().equals(bean.getStatus())) {
                        // 通知重做
                        McSchemeNoticeService.getInstance().noticeUpdateStatusByTenantId(mcSchemeBean, bean, McSchemeNoticeStatusEnum.WAIT_CONFIRM);
                    }
                }

            }
        } catch (Exception e) {
            log.error(e);
            return String.format(ResManager.loadKDString("方案“%1$s”的目标租户执行分发失败：%2$s", "McSchemeExecuteService_7", "epm-epbs-business"), mcSchemeBean.getName(), e.getMessage());
        } finally {
            // The flag is removed only when this call obtained the lock and no other job had set it.
            if (ownsFlag) {
                removeFlagCache(mcSchemeBean.getBatchId());
            }
        }
        return null;
    }

    /**
     * Sends a single pre-notice to the record's tenant only when its status is null, NULL or
     * VALIDATE_FAIL; any other status does nothing. Exceptions from the send reach the caller.
     */
    public void addNewNotice(McSchemeBean mcSchemeBean, McSchemeRecordBean recordBean) {
        if (recordBean.getStatus() == null ||
                recordBean.getStatus().equals(McSchemeRecordStatusEnum.VALIDATE_FAIL.getNumber()) ||
                recordBean.getStatus().equals(McSchemeRecordStatusEnum.NULL.getNumber())) {
            McSchemeNoticeBean noticeBean = getNoticeBean(mcSchemeBean, recordBean);
            McSchemeNoticeService.getInstance().sentNoticeByTenantId(mcSchemeBean, recordBean.getTenantId(), Collections.singletonList(noticeBean));
        }
    }

    /**
     * Builds the notice for one target from the scheme's ids, names and batch and the record's
     * target ids. For app types other than CM, the source business model name is read from the
     * dataset entity of the model's source app and stays unset when no row matches. Tenant info is
     * looked up by the record's tenant id.
     */
    @NotNull
    protected McSchemeNoticeBean getNoticeBean(McSchemeBean mcSchemeBean, McSchemeRecordBean mcSchemeTarEntryBean) {
        McSchemeNoticeBean noticeBean = new McSchemeNoticeBean(mcSchemeBean.getId());
        noticeBean.setSchemeNum(mcSchemeBean.getNumber());
        noticeBean.setSchemeName(mcSchemeBean.getName());
        noticeBean.setSrcModelId(mcSchemeBean.getModelId());
        noticeBean.setSrcBizModelId(mcSchemeBean.getBizModelId());
        noticeBean.setBatchId(mcSchemeBean.getBatchId());
        noticeBean.setTarModelId(mcSchemeTarEntryBean.getTarModelId());
        noticeBean.setTarBizModelId(mcSchemeTarEntryBean.getTarBizModelId());
        // 方案涉及的源模型名称，业务模型名称
        noticeBean.setSrcModelName(ModelCacheHelper.getModelName(mcSchemeBean.getModelId()));
        if (!AppTypeEnum.isCMApp(mcSchemeBean.getAppType())) {
            AppDatasetEnum dataset = AppDatasetEnum.getByNumber(ModelCacheHelper.get(mcSchemeBean.getModelId()).getModel().getSrcAppNum());
            String datasetEntity = dataset.getBigModelEntity();
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(datasetEntity, "name", new QFilter[]{
                    new QFilter("id", "=", mcSchemeBean.getBizModelId())
            });
            if (dynamicObject != null) {
                noticeBean.setSrcBizModelName(dynamicObject.getString("name"));
            }
        }
        noticeBean.setAppNum(mcSchemeBean.getAppType());
        noticeBean.setTenantinfo(CtsyTenantServiceHelper.getCurTenantInfo(mcSchemeTarEntryBean.getTenantId()));
        return noticeBean;
    }

    /**
     * Reconciles the stored statuses of the current batch's records and returns true if any record
     * changed. A record still distributing while no flag exists is taken as an abandoned run and
     * moved to the next status number. Waiting or partly received records are checked with the
     * target tenant and closed as ALL_RECEIVE or NOT_DEAL when it reports finished or not
     * confirmed.
     */
    public boolean checkStatus2Distributing(Long schemeId) {
        boolean flag = false;
        McSchemeBean schemeBean = McSchemeService.getInstance().queryOne(schemeId);
        String v = AppCacheServiceHelper.getString(genFlagCacheKey(schemeBean.getBatchId()));
        List<McSchemeRecordBean> recordBeans = McSchemeRecordService.getInstance().queryList(
                new QFilter("batchId", "=", schemeBean.getBatchId()));
        for (McSchemeRecordBean mcSchemeRecordBean : recordBeans) {
            if (McSchemeRecordStatusEnum.isDistributing(mcSchemeRecordBean.getStatus())) {
                if (StringUtils.isEmpty(v)) {
                    // 必定是执行失败，把字段状态的数字+1
                    int status = D.i(mcSchemeRecordBean.getStatus()) + 1;
                    McSchemeRecordService.getInstance().upStatusById(mcSchemeRecordBean.getId(),
                            McSchemeRecordStatusEnum.getStatus(status + ""), "check status!");
                    flag = true;
                }
            } else if (McSchemeRecordStatusEnum.WAIT_RECEIVE.getNumber().equals(mcSchemeRecordBean.getStatus()) ||
                    McSchemeRecordStatusEnum.PORTION_RECEIVE.getNumber().equals(mcSchemeRecordBean.getStatus())) {
                // Asks the target tenant for the current state of its notice; statuses other than
                // finished or not confirmed leave the record unchanged.
                McSchemeNoticeBean noticeBean = McSchemeNoticeService.getInstance().noticeCheckStatusByTenantId(schemeBean, mcSchemeRecordBean);
                if (McSchemeNoticeStatusEnum.FINISH_CONFIRM.getCode().equals(noticeBean.getStatus())) {
                    McSchemeRecordService.getInstance().updateFinshStatusByChildTenant(schemeBean.getBatchId(),
                            mcSchemeRecordBean.getTarModelId(), mcSchemeRecordBean.getTarBizModelId(),
                            Collections.emptyList(), McSchemeRecordOpStatusEnum.ALL_RECEIVE, true);
                    flag = true;
                } else if (McSchemeNoticeStatusEnum.NOT_CONFIRM.getCode().equals(noticeBean.getStatus())) {
                    McSchemeRecordService.getInstance().updateFinshStatusByChildTenant(schemeBean.getBatchId(),
                            mcSchemeRecordBean.getTarModelId(), mcSchemeRecordBean.getTarBizModelId(),
                            Collections.emptyList(), McSchemeRecordOpStatusEnum.NOT_DEAL, true);
                    flag = true;
                }
            }
        }
        return flag;

    }
}

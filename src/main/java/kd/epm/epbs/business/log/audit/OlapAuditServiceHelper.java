/*
 * Static entry points for multidimensional audit logging: checking the EPM001 switch, recording
 * command sets through OlapAuditService, querying current and history logs, and opening the log
 * page from a form. Recording first requires a non-empty command list and then does nothing when
 * the switch is off, while search runs two queries and merges them. openOpLogPage turns a
 * LogPageParam into custom parameters under the public key constants, picks the form through
 * getLogFormId and shows it in a new tab.
 */
package kd.epm.epbs.business.log.audit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestModel;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;

@ApiTest(value = "多维审计日志接口", feature = ApiTestFeatureEnum.LOG)
public class OlapAuditServiceHelper {

    private static final Log LOG = LogFactory.getLog(OlapAuditServiceHelper.class);

    /**
     * Keys under which openOpLogPage places its options into the opened form's custom parameters.
     */
    public static final String VISIBLE_FALSE = "visible_false";
    public static final String ENABLE_FALSE = "enable_false";
    public static final String CUSTOM_MEMBER = "custom_member";
    public static final String START_TIME = "start_time";
    public static final String NEED_VALID_AUDIT = "need_valid_audit";

    /**
     * 审计日志开关
     */
    @ApiTestMethod(value = "审计日志是否开启（参数：EPM001）")
    public static boolean isOpenAudit(@ApiTestParam("体系ID") Long modelId){
        // Reads the opendatalog flag of parameter EPM001 for the model through
        // getBooleanWithChild.
        boolean isOpenAudit = ParamSettingServiceHelper.getBooleanWithChild(modelId, "EPM001", "opendatalog");
        return isOpenAudit;
    }

    @ApiTestMethod(value = "保存审计日志", test = false)
    public static void enhanceCommandWithAudit(@ApiTestParam("体系ID") Long modelId
            , @ApiTestParam("Cube编码") String cubeNumber
            , @ApiTestParam("多维指令集合") Collection<CommandInfo> commandInfos){
        // Copies the collection into a new ArrayList so the context always receives a list,
        // whatever collection type the caller passed.
        enhanceCommandWithAudit(new OlapAuditContext(modelId, cubeNumber, new ArrayList<>(commandInfos)));
    }

    @ApiTestMethod(value = "保存审计日志", test = false)
    public static void enhanceCommandWithAudit(@ApiTestParam("审计日志上下文") OlapAuditContext auditContext){
        // An empty or missing command list fails with IllegalArgumentException before the switch
        // is checked, so it fails even when auditing is off.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(auditContext.getCommandInfos()), "parameter commandInfo can not be null");
        if (isOpenAudit(auditContext.getModelId())) {
            // Errors while saving are logged at info level and not rethrown, so the caller
            // continues even if no audit record was written.
            try {
                OlapAuditService.getInstance().enhanceCommandWithAuditReal(auditContext);
            } catch (Exception e) {
                LOG.info("enhanceCommandWithAudit failed:" + e.getMessage(), e);
            }
        }
    }

    @ApiTestMethod(value = "查询审计日志", test = false)
    public static Page<AuditLogBill> search(@ApiTestParam("查询条件") AuditLogQueryParam queryParam
            , @ApiTestParam("当前页数") Integer page
            , @ApiTestParam("每页记录数") Integer pageSize){
            // Queries the current log store with the given page and size; the final false selects
            // non-history records.
            Page<AuditLogBill> list = OlapAuditService.getInstance().search(queryParam.getModelId(), queryParam, page, pageSize,false);
            // 合并历史日志记录
            List<AuditLogBill> historyList = OlapAuditService.getInstance().search(queryParam.getModelId(), queryParam, page, pageSize,true).getRecords();
            if(CollectionUtils.isNotEmpty(historyList)){
                // When the current record list is empty or null, the history list replaces it
                // rather than being appended to it.
                if(CollectionUtils.isEmpty(list.getRecords())){
                    list.setRecords(historyList);
                } else {
                    list.getRecords().addAll(historyList);
                }
                // Total becomes the merged size of this page only; when history is empty it stays
                // as the current query reported.
                list.setTotal(list.getRecords().size());
            }
            return list;
    }

    @ApiTestMethod(value = "打开审计日志/多维数据变动日志页面", test = false)
    public static void openOpLogPage(@ApiTestParam("当前FormView") IFormView formView
            , @ApiTestParam("体系ID") Long modelId
            , @ApiTestParam("维度成员编码") Map<String, ?> memberMap
            , @ApiTestParam("扩展参数") LogPageParam logPageParam) {

        // Without a model id the user gets a tip and no page is opened.
        if (IDUtils.isNull(modelId)) {
            formView.showTipNotification(ResManager.loadKDString("请选择体系。", "OlapAuditServiceHelper_1",
                    "epm-epbs-business", new Object[0]));
            return;
        }
        // A non-empty member map is required; otherwise the else branch asks the user to select
        // complete dimensions.
        if (null != memberMap && !memberMap.isEmpty()) {

            if (null == logPageParam) {
                // A missing LogPageParam means defaults: not audit, old version, and no dataset,
                // caption, start time or control lists.
                logPageParam = new LogPageParam();
            }
            Map<String, Object> params = Maps.newHashMap();
            params.put(CUSTOM_MEMBER, memberMap);
            // Model and dataset ids are stored as strings, not numbers.
            params.put("KEY_MODEL_ID", String.valueOf(modelId));

            if (IDUtils.isNotNull(logPageParam.getDatasetId())) {
                params.put("KEY_DATASET_ID", String.valueOf(logPageParam.getDatasetId()));
            }
            if (CollectionUtils.isNotEmpty(logPageParam.getVisibleFalse())) {
                params.put(VISIBLE_FALSE, logPageParam.getVisibleFalse());
            }
            if (CollectionUtils.isNotEmpty(logPageParam.getEnableFalse())) {
                params.put(ENABLE_FALSE, logPageParam.getEnableFalse());
            }

            if(null != logPageParam.getStartTime()){
                params.put(START_TIME, logPageParam.getStartTime());
            }
            // Only audit pages get need_valid_audit, and its value is the string false.
            if(logPageParam.isAudit()){
                params.put(NEED_VALID_AUDIT, Boolean.FALSE.toString());
            }

            // The new version opens as a report form, the old one as a plain form.
            FormShowParameter showParameter = logPageParam.isNewVersion? new ReportShowParameter() : new FormShowParameter();
            showParameter.setFormId(getLogFormId(logPageParam.isAudit(), logPageParam.isNewVersion));
            showParameter.setParentPageId(formView.getPageId());
            showParameter.setHasRight(true);
            // Opens as a new main tab under the current form's app id.
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, formView,
                    formView.getFormShowParameter().getAppId());
            showParameter.getCustomParams().putAll(params);

            // An empty caption leaves the form's default title.
            if (StringUtils.isNotEmpty(logPageParam.getCaption())) {
                showParameter.setCaption(logPageParam.getCaption());
            }

            formView.showForm(showParameter);
        } else {
            formView.showTipNotification(ResManager.loadKDString("请选择完整维度。", "OlapAuditServiceHelper_2",
                    "epm-epbs-business", new Object[0]));
        }
    }

    /**
     * Audit with the new version gives epbs_audit_olaplog_v2, and non-audit with the new version
     * gives epbs_trace_olaplog_v2. Either kind in the old version gives epbs_olap_log_trace.
     */
    public static String getLogFormId(boolean isAudit, boolean isNewVersion) {
        if(isAudit){
            return isNewVersion ? "epbs_audit_olaplog_v2" : "epbs_olap_log_trace";
        } else {
            return isNewVersion ? "epbs_trace_olaplog_v2" : "epbs_olap_log_trace";
        }
    }

    @ApiTestModel("扩展参数")
    public static class LogPageParam {

        @ApiTestParam("是否审计日志")
        private boolean audit;
        @ApiTestParam("数据集ID（预算体系）")
        private Long datasetId;
        @ApiTestParam("标题")
        private String caption;
        @ApiTestParam("开始时间")
        private Date startTime;
        @ApiTestParam("隐藏控件")
        private List<String> visibleFalse;
        @ApiTestParam("锁定控件")
        private List<String> enableFalse;
        @ApiTestParam("是否新版本")
        private boolean isNewVersion;


        public Long getDatasetId() {
            return datasetId;
        }

        public void setDatasetId(Long datasetId) {
            this.datasetId = datasetId;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public boolean isAudit() {
            return audit;
        }

        public void setAudit(boolean audit) {
            this.audit = audit;
        }

        public List<String> getVisibleFalse() {
            return visibleFalse;
        }

        public void setVisibleFalse(List<String> visibleFalse) {
            this.visibleFalse = visibleFalse;
        }

        public List<String> getEnableFalse() {
            return enableFalse;
        }

        public void setEnableFalse(List<String> enableFalse) {
            this.enableFalse = enableFalse;
        }

        public boolean isNewVersion() {
            return isNewVersion;
        }

        public void setNewVersion(boolean newVersion) {
            isNewVersion = newVersion;
        }
    }

}

/*
 * Open API endpoint through which a report-execution record (McRptSchemeExecuteRecordBean) and a
 * receive record (McRecSchemeBean) on different tenants exchange status. execute dispatches on the
 * string "type". Type "1" saves a received scheme and runs the app's ERP receive operation. Type
 * "2" updates or removes a receive record. Type "3" updates or cancels an execution record. Type
 * "5" promotes a receive record and reports its status. The static send methods build these
 * requests and post them to the tenant held by a bean. Tenant info travels as JSON with tenantId,
 * tenantCode and accountId, and can also carry the isIscData flag.
 */
package kd.epm.epbs.business.erp.report.openapi;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeBean;
import kd.epm.epbs.business.erp.report.bean.McRptSchemeExecuteRecordBean;
import kd.epm.epbs.business.erp.report.enums.McRecSchemeStatusEnum;
import kd.epm.epbs.business.erp.report.service.AbstractMcRecSchemeExectueService;
import kd.epm.epbs.business.erp.report.service.ErpMcRptSchemeExecRecordService;
import kd.epm.epbs.business.erp.report.service.McRecSchemeService;
import kd.epm.epbs.business.erp.report.service.McRptSchemeService;
import kd.epm.epbs.business.model.openapi.AbstractCommonWebApiService;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.business.spi.SpiServiceFactory;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class McRptSchemeWebApiService extends AbstractCommonWebApiService {

    /**
     * This prefix plus a receive record id forms an app cache key. While an entry exists under
     * that key, a cancel request does not delete the record.
     */
    public static final String CACHE_KEY = "mc_recschemecache.";
    public static final String ADD_TYPE = "1";
    public static final String UPDATE_TYPE = "2";
    public static final String UPDATE_MASTER_TYPE = "3";
    public static final String CHECK_TYPE = "5";

    /**
     * The type is matched with String.equals, so a non-string value, such as the number 1, falls
     * through to the "type is unkown" failure.
     */
    @Override
    public CustomApiResult<Object> execute(OpenApiRequest params) {
        Map<String, Object> map = params.getCustomMap();
        if (ADD_TYPE.equals(map.get("type"))) {
            return add(map);
        } else if (UPDATE_TYPE.equals(map.get("type"))) {
            return updateStatusByChild((String) map.get("values"));
        } else if (UPDATE_MASTER_TYPE.equals(map.get("type"))) {
            return updateStatusFromMaster((String) map.get("values"));
        } else if (CHECK_TYPE.equals(map.get("type"))) {
            return checkStatusFromChild((String) map.get("values"));
        }
        return CustomApiResult.fail("300", "type is unkown");
    }

    /**
     * The values JSON holds a receive record id and a status number. If the status is the
     * wait-receive or notice-fail number and the record is still NULL, the record is promoted to
     * WAIT and saved. In every case where the record exists, the current status code and info are
     * returned. For example, a NULL record checked with the wait-receive number comes back as
     * status "1".
     */
    private CustomApiResult<Object> checkStatusFromChild(String values) {
        JSONObject json = JSONObject.parseObject(values);
        McRecSchemeService instance = McRecSchemeService.getInstance();
        McRecSchemeBean bean = instance.get(json.getLong("id"));
        if (bean != null) {
            String status = json.getString("status");
            if ((McSchemeRecordStatusEnum.WAIT_RECEIVE.getNumber().equals(status) || McSchemeRecordStatusEnum.NOTICE_FAIL.getNumber().equals(status))
                && McRecSchemeStatusEnum.NULL.getCode().equals(bean.getStatus().getCode())) {
                bean.setStatus(McRecSchemeStatusEnum.WAIT);
                instance.updateStatus(bean);
            }
            Map<String, String> res = new HashMap<>();
            res.put("status", bean.getStatus().getCode());
            res.put("info", bean.getInfo());
            return CustomApiResult.success(res);
        }
        return CustomApiResult.fail("101", "id is not exist.");
    }

    /**
     * The values JSON holds an execution record id, a McRecSchemeStatusEnum code, the info text
     * and a fail count. Codes "3", "5" and "4" map to PORTION_RECEIVE, ALL_RECEIVE and CANCEL.
     */
    private CustomApiResult<Object> updateStatusFromMaster(String values) {
        JSONObject json = JSONObject.parseObject(values);
        McRptSchemeExecuteRecordBean bean = ErpMcRptSchemeExecRecordService.getInstance().get(json.getLong("id"));
        McRecSchemeStatusEnum status = McRecSchemeStatusEnum.getByCode(json.getString("status"));
        McSchemeRecordStatusEnum rptStatus = null;
        if (status == McRecSchemeStatusEnum.PORTION_RECEIVE){
            rptStatus = McSchemeRecordStatusEnum.PORTION_RECEIVE;
        }else if (status == McRecSchemeStatusEnum.ALL_RECEIVE){
            rptStatus = McSchemeRecordStatusEnum.ALL_RECEIVE;
        }else if (status == McRecSchemeStatusEnum.CANCEL_RECEIVE){
            rptStatus = McSchemeRecordStatusEnum.CANCEL;
        }else {
            // Any other code, such as "0", "1", "2" or an unknown one, keeps the execution
            // record's current status.
            rptStatus = McSchemeRecordStatusEnum.getStatus(bean.getStatus());
        }

        ErpMcRptSchemeExecRecordService instance = ErpMcRptSchemeExecRecordService.getInstance();
        // A cancel loads the scheme and attaches this execution record as its detail before
        // calling cancel. The info and failcount sent in the request are not applied on this path.
        if (rptStatus == McSchemeRecordStatusEnum.CANCEL){
            McRptSchemeBean query = McRptSchemeService.getInstance().query(bean.getSchemeId());//查询方案，并把执行记录设为其详情
            query.setDetail(bean);
            instance.cancel(query);
        }else {
            // Info and fail count are copied onto the bean first, because updateStatus receives
            // the info and a callback that writes failcount onto the stored entity.
            bean.setInfo(json.getString("info"));
            bean.setFailCount(json.getIntValue("failcount"));
            instance.updateStatus(bean, rptStatus, bean.getInfo(), e->e.put("failcount", bean.getFailCount()));
        }
        return CustomApiResult.success(null);
    }

    /**
     * The values JSON needs an id and a status. The id is a receive record id.
     */
    protected CustomApiResult updateStatusByChild(String values) {
        JSONObject json = JSONObject.parseObject(values);
        Long id = json.getLong("id");
        String status = json.getString("status");
        if (IDUtils.isNull(id) || StringUtils.isEmpty(status)) {
            return CustomApiResult.fail("300", "schemeId or batchId or tenantInfo is null");
        }
        McRecSchemeService instance = McRecSchemeService.getInstance();
        McRecSchemeBean bean = instance.get(id);
        if (bean != null) {
            // A wait-receive notice promotes a NULL record to WAIT. If isIsc is set, isIscData
            // true is first merged into the stored tenant JSON, so a later
            // McRecSchemeBean.isIscData returns true.
            if (McSchemeRecordStatusEnum.WAIT_RECEIVE.getNumber().equals(status)
                    && McRecSchemeStatusEnum.NULL.getCode().equals(bean.getStatus().getCode())) {
                if (json.getBooleanValue("isIsc")) {
                    JSONObject jsonObject = JSONObject.parseObject(bean.getTenantInfo());
                    jsonObject.put("isIscData", true);
                    bean.setTenantInfo(jsonObject.toJSONString());
                }
                bean.setStatus(McRecSchemeStatusEnum.WAIT);
                instance.updateStatus(bean);
            } else if (McSchemeRecordStatusEnum.CANCEL.getNumber().equals(status) && (McRecSchemeStatusEnum.WAIT == bean.getStatus() || McRecSchemeStatusEnum.NULL == bean.getStatus())
                    && AppCacheServiceHelper.get(CACHE_KEY+bean.getId()) == null) {
                // A cancel notice for a record still in WAIT or NULL, with no entry under
                // CACHE_KEY, deletes the epbs_mc_recscheme row. It then passes the in-memory bean
                // to the app-specific execute service for its own delete.
                DeleteServiceHelper.delete("epbs_mc_recscheme"
                        , new QFilter[]{new QFilter("id", "=", bean.getId())});
                // The receive record's model decides the app type, and the app type selects the
                // SPI implementation of McRecSchemeExecuteService.
                AppTypeEnum appTypeEnum = ModelCacheHelper.get(bean.getModelId()).getModel().getAppTypeEnum();
                AbstractMcRecSchemeExectueService service = (AbstractMcRecSchemeExectueService) SpiServiceFactory.getInstance(appTypeEnum, "McRecSchemeExecuteService");
                service.delete(bean);
            }
            // Any other status or record state is answered with success and no change.
            return CustomApiResult.success(null);
        }
        return CustomApiResult.fail("101", "notice is not exist.");
    }

    /**
     * 接收方案：map 中 mcReportScheme 为方案 json
     */
    protected CustomApiResult add(Map<String, Object> map) {
        // Reads the scheme JSON from "mcReportScheme", and its targetModelId selects the model.
        // The id of the saved receive record is passed as "batchId" in an EpbsAppContext with op
        // key "erp_rpt". That context goes to the app-type proxy's executeErp, and its data or
        // message becomes the response. Any Throwable, including one from the permission check, is
        // logged and returned as failure "300" with its message.
        try {
            String noticeListstr = (String) map.get("mcReportScheme");
            if (StringUtils.isEmpty(noticeListstr)) {
                return CustomApiResult.fail("300", "mcReportScheme is empty");
            }
            JSONObject jsonObject = JSONObject.parseObject(noticeListstr);
            Long modelId = jsonObject.getLong("targetModelId");

            ModelCache modelCache = ModelCacheHelper.get(modelId);
            // The function permission check runs before save, so if it throws, no receive record
            // is stored.
            EpbsFuncPermHelper.check(modelId, modelCache.getModel().getSrcAppNum(), null, null);
            McRecSchemeBean bean = McRecSchemeService.getInstance().save(jsonObject);

            AppTypeEnum appTypeEnum = modelCache.getModel().getAppTypeEnum();
            Map<String, Long> pmap = new HashMap<>();
            pmap.put("batchId", bean.getId());
            EpbsAppContext context = new EpbsAppContext(appTypeEnum, pmap);
            context.setOpKey("erp_rpt");
            EpbsOperationResult<String> result = AppBizServiceHelper
                    .proxy(appTypeEnum)
                    .executeErp(context);
            if (result.isSuccess()) {
                return CustomApiResult.success(result.getData());
            }
            return CustomApiResult.fail("300", result.getMsg());
        } catch (Throwable e) {
            log.error("scheme upload error:", e);
            return CustomApiResult.fail("300", e.getMessage());
        }
    }

    /**
     * Describes the current request's tenant in the JSON shape that getChildTenantInfoJson and
     * isIscData later read.
     */
    public static String getChildTenantInfo() {
        RequestContext context = RequestContext.getOrCreate();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tenantId", context.getTenantInfo().getId());
        jsonObject.put("tenantCode", context.getTenantCode());
        jsonObject.put("accountId", context.getAccountId());
        return jsonObject.toJSONString();
    }

    public static CstyTenantInfo getChildTenantInfoJson(String tenantInfo) {
        JSONObject json = JSONObject.parseObject(tenantInfo);
        return CtsyTenantServiceHelper.get(json.getString("tenantCode"), json.getString("accountId"));
    }

    /**
     * A tenant JSON without the "isIscData" key gives false.
     */
    public static Boolean isIscData(String tenantInfo) {
        return JSONObject.parseObject(tenantInfo).getBooleanValue("isIscData");
    }

    /**
     * Posts type "3" with the receive record's id, status code, fail count and info to the tenant
     * from bean.getTenantBean(). That tenant's updateStatusFromMaster handles the request.
     * Failures are only logged, so the caller gets no sign that the post failed.
     */
    public static void sendChildTenant(McRecSchemeBean bean){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", bean.getId());
        jsonObject.put("status", bean.getStatus().getCode());
        jsonObject.put("failcount", bean.getFailCount());
        jsonObject.put("info", bean.getInfo());
        try {
            OpenApiRequest request = new OpenApiRequest();
            request.addParam("type", UPDATE_MASTER_TYPE);
            request.addParam("values", jsonObject.toJSONString());
            new McRptSchemeWebApiService().invokeApi(bean.getTenantBean(), request);
        }catch (Exception e){
            log.error("发送子租户接收方案状态失败:"+jsonObject.toJSONString(), e);
        }
    }

    /**
     * Sends the id and status of the scheme's execution record to the scheme's resolved tenant.
     * When the record has no exec id set, "isIsc" is added as "1". A thrown exception is logged
     * and returned as failure "001" with a localized message, instead of propagating.
     */
    private static CustomApiResult<Object> sendRecNotice2Master(String opkey, McRptSchemeBean bean) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", bean.getDetail().getId());
        jsonObject.put("status", bean.getDetail().getStatus());
        if (!IDUtils.isNotNull(bean.getDetail().getExecId())) {
            jsonObject.put("isIsc", "1");
        }
        CustomApiResult<Object> result = null;
        try {
            OpenApiRequest request = new OpenApiRequest();
            request.addParam("type", opkey);
            request.addParam("values", jsonObject.toJSONString());
            result = new McRptSchemeWebApiService().invokeApi(bean.getTenantBean(), request);
        }catch (Exception e){
            log.error("发送子租户接收方案状态失败:"+jsonObject.toJSONString(), e);
            result = CustomApiResult.fail("001", String.format(ResManager.loadKDString("发送子租户接收方案状态失败:%s",
                    "McRptSchemeWebApiService_1", "epm-epbs-business", new Object[0]), e.getMessage()));
        }
        return result;
    }

    /**
     * Type "2" is handled by updateStatusByChild on the receiving tenant.
     */
    public static CustomApiResult<Object> sendRecNotice2Master(McRptSchemeBean bean) {
        return sendRecNotice2Master(UPDATE_TYPE, bean);
    }

    /**
     * Type "5" is handled by checkStatusFromChild, which can promote a NULL receive record and
     * returns its status and info.
     */
    public static CustomApiResult<Object> sendCheckStatus2Master(McRptSchemeBean bean) {
        return sendRecNotice2Master(CHECK_TYPE, bean);
    }

}

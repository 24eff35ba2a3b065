/*
 * Singleton service for scheme notices, read through the epbs_mc_scheme_notice entity and updated
 * directly in table t_epbs_mc_scnotice. It also exchanges notices with other tenants through
 * McSchemeNoticeSaveWebApiService, where the "type" parameter picks the action: 1 sends notices, 2
 * pushes a status change to the target, 3 reports record status to the source, and 4 asks the
 * target for a notice's status. Locally, incoming notice lists are saved after a conflict check
 * and statuses are changed by plain SQL. When a notice reaches FINISH_CONFIRM, the source is
 * informed through ErpMcSubTenantMessageHelper. checkNoticeStatus cancels one target's notice and
 * reports whether every notice of the batch now has status '4'.
 */
package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McSchemeRecordBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordOpStatusEnum;
import kd.epm.epbs.business.erp.enums.McSchemeRecordStatusEnum;
import kd.epm.epbs.business.erp.openapi.McSchemeNoticeSaveWebApiService;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.openapi.bean.OpenApiRequest;
import kd.epm.epbs.common.openapi.csty.CstyTenantInfo;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.TXUtils;

public class McSchemeNoticeService {
    /**
     * Written to only when reporting a FINISH_CONFIRM notice back to the source fails.
     */
    private final static WatchLogger log = EpbsLogFactory.getWatchLogInstance(McSchemeNoticeService.class);
    private final static McSchemeNoticeService mcSchemeNoticeService = new McSchemeNoticeService();
    public static McSchemeNoticeService getInstance(){
        return mcSchemeNoticeService;
    }

    private McSchemeNoticeService(){}

    /**
     * 单次查询的字段
     */
    private static final String select = "id,scheme,schemenum,schemename,srcmodel,srcbizmodel"
            + ",srcmodelname,srcbizmodelname,tarmodel,tarbizmodel,batchid,tenantinfo,status,appnum";

    /**
     * 向租户发送方案通知
     * @param mcSchemeBean 主方案
     * @param tenantId 租户ID
     */
    public CustomApiResult sentNoticeByTenantId(McSchemeBean mcSchemeBean, long tenantId, List<McSchemeNoticeBean> noticeList){
        // Any Throwable from the tenant lookup, JSON serialization or remote call is rethrown as a
        // KDBizException whose localized message names the tenant and carries the original
        // message; a successful call returns the api result unchecked, so a failed remote status
        // reaches the caller as a result, not an exception.
        try{
            CstyTenantInfo info = CtsyTenantServiceHelper.get(tenantId);

            OpenApiRequest request  = new OpenApiRequest();
            request.addParam("type", "1");
            request.addParam("noticeList", JSONUtils.toString(noticeList));

            return new McSchemeNoticeSaveWebApiService().invokeApi(info, request);
        }catch (Throwable throwable){
            final DynamicObject tenantInfo = CtsyTenantServiceHelper.getTenantInfo(tenantId);
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "租户“%1$s”通知失败:%2$s", "McSchemeNoticeService_1", "epm-epbs-business", new Object[0]),
                    tenantInfo.getString("name"), throwable.getMessage()));
        }
    }

    /**
     * 向目标方发送方案状态变更
     */
    public void noticeUpdateStatusByTenantId(
            McSchemeBean mcSchemeBean, McSchemeRecordBean bean, McSchemeNoticeStatusEnum statusEnum){

        // Type "2" request carrying scheme id, batch id, the target model and business model ids,
        // the new status code and the strategies serialized for the scheme's model.
        CstyTenantInfo info = CtsyTenantServiceHelper.get(bean.getTenantId());

        OpenApiRequest request  = new OpenApiRequest();
        request.addParam("type", "2");
        request.addParam("schemeId", mcSchemeBean.getId());
        request.addParam("batchId", mcSchemeBean.getBatchId());
        request.addParam("tenantInfo", CtsyTenantServiceHelper.getCurTenantInfo(bean.getTenantId()));
        request.addParam("tarModelId", bean.getTarModelId());
        request.addParam("tarBizModelId", bean.getTarBizModelId());
        request.addParam("status", statusEnum.getCode());
        request.addParam("strategys", ErpMcStrategyHelper.getBeansString(mcSchemeBean.getModelId()));

        final CustomApiResult<Object> objectCustomApiResult = new McSchemeNoticeSaveWebApiService().invokeApi(info, request);
        // A remote result with a false status becomes a KDBizException carrying the remote
        // message.
        if(!objectCustomApiResult.isStatus()){
            throw new KDBizException(objectCustomApiResult.getMessage());
        }
    }

    /**
     * 向目标方查询方案通知状态
     */
    public McSchemeNoticeBean noticeCheckStatusByTenantId(McSchemeBean mcSchemeBean, McSchemeRecordBean bean){

        // Type "4" request identifying the notice by scheme, batch and target model pair; it has
        // no status parameter because it only reads.
        CstyTenantInfo info = CtsyTenantServiceHelper.get(bean.getTenantId());

        OpenApiRequest request  = new OpenApiRequest();
        request.addParam("type", "4");
        request.addParam("schemeId", mcSchemeBean.getId());
        request.addParam("batchId", mcSchemeBean.getBatchId());
        request.addParam("tenantInfo", CtsyTenantServiceHelper.getCurTenantInfo(bean.getTenantId()));
        request.addParam("tarModelId", bean.getTarModelId());
        request.addParam("tarBizModelId", bean.getTarBizModelId());

        final CustomApiResult<Object> objectCustomApiResult = new McSchemeNoticeSaveWebApiService().invokeApi(info, request);
        if(!objectCustomApiResult.isStatus()){
            throw new KDBizException(objectCustomApiResult.getMessage());
        }
        // The result data must be a JSON string; it is cast to String and parsed into a
        // McSchemeNoticeBean.
        return (McSchemeNoticeBean) JSONUtils.parse((String) objectCustomApiResult.getData(), McSchemeNoticeBean.class);
    }

    /**
     * 向源方发送记录状态
     */
    public void noticeMasterRecordStatus(List<McSchemeNoticeBean> beans, McSchemeRecordStatusEnum statusEnum, String msg){
        // Only the first bean supplies the tenant code, account id, scheme id and batch id for the
        // whole call, so the beans are expected to share one source; an empty list throws
        // IndexOutOfBoundsException here.
        McSchemeNoticeBean noticeBean = beans.get(0);
        CstyTenantInfo info = CtsyTenantServiceHelper.get(noticeBean.getTenantCode(), noticeBean.getAccountId() + "");

        OpenApiRequest request  = new OpenApiRequest();
        request.addParam("type", "3");
        request.addParam("schemeId", noticeBean.getSchemeId());
        request.addParam("batchId", noticeBean.getBatchId());
        request.addParam("msg", msg);

        // Target pairs are joined as model_bizmodel separated by commas, e.g. beans with (10, 20)
        // and (11, 21) give "10_20,11_21".
        final String tardata = beans.stream().map(e -> e.getTarModelId() + "_" + e.getTarBizModelId()).collect(Collectors.joining(","));
        request.addParam("tardata", tardata);
        // The record status is sent with getNumber, not getCode as the notice status is elsewhere.
        request.addParam("status", statusEnum.getNumber());


        final CustomApiResult<Object> objectCustomApiResult = new McSchemeNoticeSaveWebApiService().invokeApi(info, request);
        if(!objectCustomApiResult.isStatus()){
            throw new KDBizException(objectCustomApiResult.getMessage());
        }
    }

    /**
     * 保存方案通知
     */
    public CustomApiResult saveNewList(List<McSchemeNoticeBean> noticeList){
        List<DynamicObject> dynamicObjectList = new ArrayList<>(noticeList.size());

        // Conflict check: if any stored notice for one of the incoming target models has a
        // different source model or tenant info than the first incoming notice, code "001" is
        // returned and nothing is deleted or saved; e.g. target model 7 already fed from source
        // model 3 rejects a list from source model 5.
        final Set<Long> tarModelIds = noticeList.stream().map(e -> e.getTarModelId()).collect(Collectors.toSet());
        final Long srcModelId = noticeList.get(0).getSrcModelId();
        final String tenantInfo = noticeList.get(0).getTenantinfo();
        QFilter qf1 = new QFilter("srcmodel","!=", srcModelId).or("tenantinfo","!=", tenantInfo);
        final QFilter qf = new QFilter("tarmodel_id", "in", tarModelIds).and(qf1);
        if(QueryServiceHelper.exists("epbs_mc_scheme_notice", qf.toArray())){
            return CustomApiResult.fail("001", ResManager.loadKDString("目标体系已存在其他来源的源体系，不可同步分发。", "McSchemeNoticeService_2", "epm-epbs-business", new Object[0]));
        }

        // Entities are built before the transaction so that only the delete and the save run
        // inside it.
        for (McSchemeNoticeBean mcSchemeNoticeBean : noticeList) {
            DynamicObject dy = mcSchemeNoticeBean.genDy();
            dynamicObjectList.add(dy);
        }

        // 删除对应方案数据
        TXUtils.requiresNew(tx -> {
            // Inside a new transaction, only notices from other source models still in NULL or
            // WAIT_CONFIRM status are removed for the incoming target pairs; notices from this
            // source model, or past those statuses, remain.
            QFilter sqf = new QFilter("srcmodel","!=", srcModelId).and("status","in",
                    Arrays.asList(McSchemeNoticeStatusEnum.NULL.getCode(), McSchemeNoticeStatusEnum.WAIT_CONFIRM.getCode()));

            // One tarmodel and tarbizmodel filter per incoming notice, combined with OR, so the
            // delete covers every target pair of the list.
            QFilter qf2 = QFBuilder.iterator2AllOr(noticeList,
                    e -> new QFilter("tarmodel", "in", e.getTarModelId())
                            .and("tarbizmodel", "=", e.getTarBizModelId()));
            DeleteServiceHelper.delete("epbs_mc_scheme_notice", sqf.and(qf2).toArray());

            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
        });

        // Success carries no data.
        return CustomApiResult.success(null);
    }

    public McSchemeNoticeBean get(Long id){
        return new McSchemeNoticeBean(QueryServiceHelper.queryOne("epbs_mc_scheme_notice", select, new QFilter("id", "=", id).toArray()));
    }

    public List<McSchemeNoticeBean> queryList(QFilter qFilter, int top){
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "epbs_mc_scheme_notice", select,
                qFilter.toArray(), "createtime desc", top);
        // An empty result yields Collections.emptyList(), which is immutable, so callers must not
        // add to it.
        if(CollectionUtils.isEmpty(dynamicObjects)){
            return Collections.emptyList();
        }

        List<McSchemeNoticeBean> list = new ArrayList<>(dynamicObjects.size());
        for(DynamicObject dynamicObject : dynamicObjects){
            list.add(new McSchemeNoticeBean(dynamicObject));
        }
        return list;
    }


    public void updateStatus(Long schemeId, Long batchId, String tenantInfo, McSchemeNoticeStatusEnum status){
        // Direct SQL on the EPBS route sets the status of every notice of the scheme, batch and
        // tenant info, stamping the modify time and current user.
        String sql = "update t_epbs_mc_scnotice set fstatus = ?,fmodifytime=?,fmodifierid=?  where fschemeid = ? and fbatchid = ? and ftenantinfo = ?";

        DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql, new Object[]{status.getCode(), TimeServiceHelper.now(), RequestContext.getOrCreate().getCurrUserId(),
                schemeId, batchId, tenantInfo});
    }

    public void updateSingleStatus(Long schemeId, Long batchId, Long tarModelId, Long tarBizModelId, String tenantInfo, McSchemeNoticeStatusEnum status){
        final QFilter qFilter = new QFilter("scheme", "=", schemeId).and("batchid", "=", batchId)
                .and("tarmodel", "=", tarModelId)
                .and("tarbizmodel", "=", tarBizModelId)
                .and("tenantinfo", "=", tenantInfo);
        // Each matched notice goes through the per-row update, so a FINISH_CONFIRM status sends
        // one source report per matched notice.
        queryList(qFilter, -1).forEach(e -> updateSingleStatus(e, status));
    }

    public void updateSingleStatus(McSchemeNoticeBean mcSchemeNoticeBean, McSchemeNoticeStatusEnum status){
        String sql = "update t_epbs_mc_scnotice set fstatus = ?,fmodifytime=?,fmodifierid=? where fid = ?";
        DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql, new Object[]{status.getCode(), TimeServiceHelper.now(),
                RequestContext.getOrCreate().getCurrUserId(), mcSchemeNoticeBean.getId()});

        // The row is updated before the source is told; if that report fails the exception is
        // thrown after the update, so whether the new status survives depends on the caller's
        // transaction.
        if (status == McSchemeNoticeStatusEnum.FINISH_CONFIRM) {
            // 完成接收时通知源方
            final CustomApiResult<Object> result = ErpMcSubTenantMessageHelper.sendMasterMessage(
                    Collections.singletonList(mcSchemeNoticeBean), Collections.emptyList(), McSchemeRecordOpStatusEnum.ALL_RECEIVE, true);
            if(!result.isStatus()){
                log.error("epbs.scheme.fail!");
                throw new KDBizException(result.getMessage());
            }
        }
    }

    public boolean checkNoticeStatus(Long schemeId, Long batchId, Long tarModelId, Long tarBizModelId){
        // 取消自己
        String sql = "update t_epbs_mc_scnotice set fstatus = ?,fmodifytime=?,fmodifierid=? where fschemeid = ? and fbatchid = ? and ftarmodelid = ? and ftarbizmodelid = ? ";
        // A separate new transaction lets the cancel and the check commit or roll back apart from
        // the caller's transaction.
        TXHandle txHandle = TX.requiresNew("noname");
        try{
            DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql, new Object[]{McSchemeNoticeStatusEnum.CANCEL.getCode(), TimeServiceHelper.now(),
                    RequestContext.getOrCreate().getCurrUserId(), schemeId, batchId, tarModelId, tarBizModelId});
            // After the cancel above, this counts notices of the same scheme and batch whose
            // status is not '4', including this target's own row if it matched.
            String checkSql = "select count(1) from t_epbs_mc_scnotice where fschemeid = ? and fbatchid = ? and fstatus <> '4' ";
            // 查询是否都处于一个结束的状态
            try(DataSet rows =  DB.queryDataSet("t_epbs_mc_scnotice", AppDBRouteEnum.EPBS.getDbRoute(), checkSql, new Object[]{schemeId, batchId})){
                // Returning false inside try-with-resources still closes the DataSet, and the
                // finally block still closes the transaction handle.
                if(rows.hasNext() && rows.next().getInteger(0) > 0){
                    return false;
                }
            }
        }catch (Exception e){
            // Any failure marks the transaction for rollback so the cancel update is undone, then
            // rethrows.
            txHandle.markRollback();
            throw e;
        }finally {
            txHandle.close();
        }
        // Reached when the count is zero or the query returned no row.
        return true;
    }
}

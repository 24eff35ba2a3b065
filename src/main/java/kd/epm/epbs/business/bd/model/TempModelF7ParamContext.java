/*
 * Works out which model ids the current user may pick in a model selector, on top of what
 * ModelF7ParamContext supplies. getEffectiveModelIds starts from getLimitedModelIds. That method
 * unions, per app model of the queried app types, the models whose permission entries name one of
 * the user's groups, plus ModelPermHelper's limited list when the source app is EPBS. It then adds
 * the models on which the user holds a fixed permission item, got either through the static
 * getModelPermByUser, which asks each app's business service, or through ModelPermHelper. Lookup
 * failures are logged and rethrown as KDException carrying the cause's message.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.AppBizServiceEnum;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ModelUtil;

/**
 * 模型F7参数上下文，按用户组与权限项补充可用模型
 */
public class TempModelF7ParamContext extends ModelF7ParamContext {
    protected static final Log log = LogFactory.getLog(ModelF7ParamContext.class);

    /**
     * Returns an empty set when the app model has no model permission entity. Otherwise the result
     * is cached per thread under the user id and app number, so repeated calls in one request run
     * the group and model queries once.
     */
    protected Collection<Long> getLimitedModelIds(AppModelEnum appModel) {
        try {
            //有限制模型权限
            long userId = RequestContext.get().getCurrUserId();
            String entityId = appModel.getModelPermEntity();
            if (StringUtils.isNotEmpty(entityId)) {
                return ThreadCache.get("limit_model_" + userId + "_" + appModel.getAppType().getAppNum(), () -> {
                    Set<Long> modelIds = new HashSet<>();
                    // 先查出用户所在的用户组
                    Set<Long> groupIds = UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(userId);
                    QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
                    filter.and("model.reporttype", "=", appModel.getReportType());

                    // Matches are found through the user's groups and the app model's report type.
                    // Rows with model id 0 are dropped, duplicates collapse in the set, and an
                    // empty query result leaves the empty HashSet created above.
                    DynamicObjectCollection dys = QueryServiceHelper.query(entityId, "model.id", new QFilter[]{filter});
                    if (!CollectionUtils.isEmpty(dys)) {
                        modelIds = dys.stream().filter(dy -> dy.getLong("model.id") != 0).map(dy -> dy.getLong("model.id")).collect(Collectors.toSet());
                    }
                    return modelIds;
                });
            }
        }catch (Exception e){
            log.error(e);
            throw new KDException(String.format(ResManager.loadKDString("接口异常:%s","TempModelF7ParamContext_1",
                                                           "epm-epbs-business", new Object[0]), e.getMessage()));
        }
        return Collections.emptySet();
    }

    @Override
    public Collection<Long> getLimitedModelIds() {
        Collection<Long> modelIds = new HashSet<>(16);
        // Union over every app model mapped from the query app types; the HashSet keeps an id once
        // even when several app models grant it.
        for (AppModelEnum appModel : ModelUtil.getAppModelByEnum(getQueryAppTypes())) {
            modelIds.addAll(getLimitedModelIds(appModel));
        }
        if (this.getSrcAppType() == AppTypeEnum.EPBS) {
            // Null query app types are passed on as a null array, not an empty one.
            modelIds.addAll(ModelPermHelper.getLimitedModelListByUser(getQueryAppTypes()==null?null:getQueryAppTypes().toArray(new AppTypeEnum[0])));
        }
        return modelIds;
    }

    @Override
    public Collection<Long> getEffectiveModelIds() {
        Collection<Long> limitModelIds = getLimitedModelIds();
        // Only-manager mode skips every permission-item lookup and returns just the limited ids.
        if (isOnlyManager()) {
            // 只获取自己是管理员的模型id
            return limitModelIds;
        }
        // Without a source app type, the app id comes from the metadata of the entity number, so
        // that number must then name a known entity.
        String appId = getSrcAppType() == null ? MetadataServiceHelper.getDataEntityType(getEntityNumber()).getAppId() : getSrcAppType().getAppNum();
        // This branch covers inherited OLAP log forms and any form of an EB or CM app; all other
        // forms fall through to ModelPermHelper below.
        if (StringUtils.isNotEmpty(getEntityNumber()) && (getEntityNumber().endsWith("_olap_log_inh") || (AppTypeEnum.isEbApp(appId) || AppTypeEnum.isCMApp(appId)))) {

            //日志类表单按审计日志实体获取查看权限
            if (getEntityNumber().endsWith("_olap_log_inh") || getEntityNumber().contains("audit_olaplog_v2") || ((AppTypeEnum.isCMApp(appId) ||
                    AppTypeEnum.isEbApp(appId)) && getEntityNumber().contains("trace_olaplog_v2"))) {
                for (AppModelEnum appModel : ModelUtil.getAppModelByEnum(getQueryAppTypes())) {
                    // EB apps read permission from eb_olapdataauditlog and all other app types
                    // from bcm_audit_log; the permission item id is the same in every lookup here.
                    String entityId = AppTypeEnum.isEbApp(appModel.getAppType().getAppNum()) ? "eb_olapdataauditlog" : "bcm_audit_log";

                    limitModelIds.addAll(getModelPermByUser(appModel.getAppType(), entityId, "47150e89000000ac"));
                }
                return limitModelIds;
            }

            //其他表单按当前表单获取查看权限
            for (AppModelEnum appModel : ModelUtil.getAppModelByEnum(getQueryAppTypes())) {
                limitModelIds.addAll(getModelPermByUser(appModel.getAppType(), getEntityNumber(), "47150e89000000ac"));
            }
            return limitModelIds;
        }
        // Here the source app type is passed as is, and the limited ids are merged into a new set
        // rather than into limitModelIds.
        Collection<Long> perm = ModelPermHelper.getModelPermByUser(getSrcAppType(), getEntityNumber(), "47150e89000000ac");
        Set<Long> modelPermIds = new HashSet<>(16);
        modelPermIds.addAll(perm);
        modelPermIds.addAll(limitModelIds);
        return modelPermIds;
    }

    /**
     * [指定权限项]根据用户ID获取模型集合
     *
     * @param appType    应用类型
     * @param entityNum  实体
     * @param permItemId 权限项
     * @return 有权限的模型ID集合
     */
    public static Set<Long> getModelPermByUser(AppTypeEnum appType, String entityNum, String permItemId) {
        // Packs user, entity and permission item into a QueryModelPerm request for the given app
        // type's business service. A null result or null data yields an empty set; any exception
        // is logged and rethrown as KDException.
        try {
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(4);
            param.put("userId", RequestContext.get().getCurrUserId());
            param.put("entityNum", entityNum);
            param.put("permItemId", permItemId);
            EpbsContext<Set<Long>> result = AppBizServiceHelper.invokeBizService(appType,
                                                                                 new EpbsContext<>(AppBizServiceEnum.QueryModelPerm.name(), param));
            if (result != null && result.getData() != null) {
                return result.getData();
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDException(String.format(ResManager.loadKDString("接口异常:%s","TempModelF7ParamContext_1",
                                                           "epm-epbs-business", new Object[0]), e.getMessage()));
        }
        return Collections.emptySet();
    }
}

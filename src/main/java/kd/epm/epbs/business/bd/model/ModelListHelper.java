/*
 * Builds and carries the parameter contexts behind model F7 lookups, and maps a source app to the
 * app types whose models it may see. createModelF7Ctx reads the form's permission settings and app
 * id, getCtx restores a serialized context from the show parameter or rebuilds one from the parent
 * view, and handleModelShowParam writes a context back as list form id, serialized custom param
 * and list filter, so the two sides round-trip through the f7params key. The temp and ERP variants
 * pick app types from their own switch tables. check and getDelMessage support existence checks on
 * cached models.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.erp.bean.ErpTempModelF7ParamContext;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

public class ModelListHelper {
    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(ModelListHelper.class);
    public static final String MODEL_APP_INFO = "model_app_info";
    public static final String SRC_APPNUM = "srcappnum";

    public static final String F7PARAMS = "f7params";

    public static ModelF7ParamContext createModelF7Ctx(IFormView formView) {

        ModelF7ParamContext ctx = new ModelF7ParamContext();
        String entityId = formView.getEntityId();
        PermissionControlType permissionControlType = EntityMetadataCache.getPermissionControlType(entityId);
        // Only function-controlled entities change the context: model-dimension control keeps a
        // per-user permission lookup through the entity number, any other dimension restricts to
        // manageable models, and without function control neither is set.
        if (permissionControlType.isControlFunction()) {
            if ("DIM_EPBS_MODEL".equals(permissionControlType.getDimension())) {
                ctx.setEntityNumber(entityId);
            } else {
                ctx.setOnlyManager();
            }
        }

        ctx.setSrcAppNum(formView.getFormShowParameter().getAppId());

        //支持查询一些非储备体系
        ctx.setQueryAppTypes(Stream.of(getModelEffectiveApps(ctx.getSrcAppType())).collect(Collectors.toList()));

        return ctx;
    }

    public static ModelF7ParamContext getCtx(IFormView view) {
        String s = (String) view.getFormShowParameter().getCustomParam(F7PARAMS);
        // A context serialized by handleModelShowParam takes priority; without one, the context is
        // built from the parent page's view when there is one, so permission settings come from
        // the calling form rather than the F7 list itself.
        if (StringUtils.isNotEmpty(s)) {
            return (ModelF7ParamContext) ObjectSerialUtil.deSerializedBytes(s);
        } else {
            String parentPageId = view.getFormShowParameter().getParentPageId();
            return createModelF7Ctx(StringUtils.isNotEmpty(parentPageId)?view.getViewNoPlugin(parentPageId):view);
        }

    }

    public static ModelF7ParamContext createTempModelF7Ctx(FormShowParameter showParameter) {
        return createTempModelF7Ctx(showParameter.getAppId());
    }

    public static ModelF7ParamContext createTempModelF7Ctx(String appId) {

        AppTypeEnum appType = AppTypeEnum.getEnumByAppnum(appId);
        // Unlike createModelF7Ctx, no permission settings are read here; only the query app types
        // and the source app are set.
        ModelF7ParamContext ctx = new TempModelF7ParamContext();
        List<AppTypeEnum> appTypes;
        switch (appType) {
            case EPBS:
                //加载基础配置应用的临时表更加灵活
                appTypes = ModelUtil.getAppModelByEnum(null).stream().map(AppModelEnum::getAppType).collect(Collectors.toList());
                appTypes.remove(AppTypeEnum.RPT);
                break;
            case BGBD:
            case BGRP:
            // BGRP shares the BGMD, EB and BG list here, while getModelEffectiveApps gives it only
            // BGMD and BG.
            case BGC:
                appTypes = Lists.newArrayList(AppTypeEnum.BGMD,AppTypeEnum.EB,AppTypeEnum.BG);
                break;
            case BGM:
                appTypes = Lists.newArrayList(AppTypeEnum.BGMD);
                break;
            case EB:
                appTypes = Lists.newArrayList(AppTypeEnum.EB,AppTypeEnum.BG);
                break;
            default:
                appTypes = Lists.newArrayList(appType);
                break;
        }
        ctx.setQueryAppTypes(appTypes);
        ctx.setSrcAppType(appType);
        return ctx;
    }

    /**
     * @Description 获取各应用上下文
     * @param showParameter
     * @return ErpTempModelF7ParamContext
     */
    public static ErpTempModelF7ParamContext createTempModelF7Ctx2Erp(FormShowParameter showParameter) {
        AppTypeEnum appType = AppTypeEnum.getEnumByAppnum(showParameter.getAppId());
        ErpTempModelF7ParamContext ctx = new ErpTempModelF7ParamContext();
        // 所有单据都是只展示“可管理”的体系
        ctx.setOnlyManager(true);

        List<AppTypeEnum> appTypes;
        switch (appType) {
            case EPBS:
                // 根据中台注册时添加的应用区分
                appTypes = ErpMcStrategyHelper.getRegisterApp().stream().map(e->{
                    if( AppTypeEnum.isCMApp(e)) {
                        return AppTypeEnum.CM;
                    }
                    if( AppTypeEnum.isEbApp(e)) {
                        return AppTypeEnum.BGMD;
                    }
                    return AppTypeEnum.getEnumByAppnum(e);
                }).collect(Collectors.toList());
                break;
            case BGBD:
            case BGM:
                appTypes = Lists.newArrayList(AppTypeEnum.BGMD);
                break;
            default:
                appTypes = Lists.newArrayList(appType);
                break;
        }
        ctx.setQueryAppTypes(appTypes);
        ctx.setSrcAppType(appType);
        return ctx;
    }

    /**
     * 获取本体系可以使用的应用权限
     *
     * @param appTypeEnum
     * @return
     */
    public static AppTypeEnum[] getModelEffectiveApps(AppTypeEnum appTypeEnum) {

        // EPBS sees every app from AppTypeEnum.getApps except those flagged by isEbApp, isCMApp or
        // isFarApp; the budget apps get fixed lists below.
        if (AppTypeEnum.EPBS == appTypeEnum) {
            AppTypeEnum[] array = AppTypeEnum.getApps(appTypeEnum.getAppNum()).stream().
                    filter(e -> !AppTypeEnum.isEbApp(e.getAppNum())&&!AppTypeEnum.isCMApp(e.getAppNum())&&!AppTypeEnum.isFarApp(e.getAppNum())).
                    toArray(AppTypeEnum[]::new);
            return array;
        }

        if (AppTypeEnum.BGBD == appTypeEnum || AppTypeEnum.BGC == appTypeEnum) {
            return new AppTypeEnum[]{AppTypeEnum.BGMD, AppTypeEnum.EB, AppTypeEnum.BG};
        }

        if(AppTypeEnum.BGM == appTypeEnum ){
            return new AppTypeEnum[]{AppTypeEnum.BGMD};
        }

        if(AppTypeEnum.BGRP == appTypeEnum ){
            return new AppTypeEnum[]{AppTypeEnum.BGMD,AppTypeEnum.BG};
        }

        // Any app not named above sees only its own models.
        return new AppTypeEnum[]{appTypeEnum};

    }

    /**
     * 用于根据权限解析过滤体系的filter
     *
     * @param appTypeEnum
     * @return
     */
    public static QFilter getModelEffectiveAppsQf(AppTypeEnum appTypeEnum) {
        QFBuilder qfBuilder = new QFBuilder();
        for (AppTypeEnum app : ModelListHelper.getModelEffectiveApps(appTypeEnum)) {
            // Each effective app adds an ORed LIKE '%,num,%' on appnums, matching the
            // comma-wrapped form that ModelSyncBaseImpl writes.
            qfBuilder.or("appnums", "like", "%," + app.getAppNum() + ",%");
        }

        return qfBuilder.toFilter();

    }

    public static void handleModelShowParam(ListShowParameter showParameter, F7ParamContext ctx) {
        showParameter.setBillFormId(ctx.getModelEntityNumber());
        // The context is serialized under f7params so getCtx on the opened list can restore it;
        // the filter is generated once, from the context's state at this moment.
        showParameter.setCustomParam(F7PARAMS, ObjectSerialUtil.toByteSerialized(ctx));
        showParameter.getListFilterParameter().setFilter(ctx.genQFilter());
    }

    public static boolean check(Long modelId){
        //校验体系是否存在
        if(modelId==null || modelId<1){
            return false;
        }

        BaseModelBean cache = ModelCacheHelper.getModel(modelId);
        if(cache == null||cache.getId() <=0){
            return false;
        }
        return true;
    }

    public static String getDelMessage(){
        return ResManager.loadKDString("体系数据不在，可能已删除。", "ModelListHelper_1", "epm-epbs-business", new Object[0]);
    }




}

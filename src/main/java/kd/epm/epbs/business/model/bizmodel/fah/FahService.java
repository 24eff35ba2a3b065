/*
 * Connects business models whose source is EDAH to a remote accounting event service, where each
 * model is represented by a VLA account keyed by its cube code. Each public operation builds its
 * arguments, often a JSON string of a small info object, and passes them to invokeBizService. That
 * method runs the dispatch in a new transaction, parses the reply into FahVLAServiceResult and
 * turns an empty or Failed reply into KDBizException. The only state saved locally is the model's
 * vlaaccountid, which is written after the first registration. enableBizModelToFah uses that id to
 * choose between registering the account and modifying it.
 */
package kd.epm.epbs.business.model.bizmodel.fah;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.fah.enums.FahServiceResultStatusEnum;
import kd.epm.epbs.business.model.bizmodel.fah.enums.VLABasePropValueStoreModeEnum;
import kd.epm.epbs.business.model.bizmodel.fah.vo.FahVLAExternalSystemInfo;
import kd.epm.epbs.business.model.bizmodel.fah.vo.FahVLAServiceResult;
import kd.epm.epbs.business.model.bizmodel.fah.vo.FahVlaBaseInfo;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.model.BizModelSourceEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.TXUtils;

public class FahService {

    /**
     * Scheme id sent as _schemaId when the external system is registered.
     */
    public static final long schemeId = 2327541305015992320L;

    public static final long SRC_UJDB_ID = 10000001L;

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(FahService.class);
    /**
     * Eagerly created shared instance returned by getInstance. The private constructor prevents
     * other instances, and the methods below call each other through this object.
     */
    private static final FahService fahService = new FahService();

    public static FahService getInstance() {
        return fahService;
    }

    private FahService() {
    }


    /**
     * 模型启用时，调用此接口注册或更新业财数据库中的VLA账户，并将其置为启用状态
     *
     * @param bizModelBean 模型信息
     */
    public void enableBizModelToFah(BizModelBean bizModelBean) {
        // Only EDAH-sourced models are handled; any other source returns without a remote call or
        // a status change.
        if (bizModelBean.getModelSource() == BizModelSourceEnum.EDAH) {
            // Loads only the vlaaccountid property of the model record, using the epbs_bizmodel
            // entity metadata from the model cache.
            DynamicObject vlaModelConfig = BusinessDataServiceHelper.loadSingle(bizModelBean.getId(),
                    bizModelBean.getModelCache().getMetaDataEntity("epbs_bizmodel"), "vlaaccountid");
            // A stored id of 0 means no account has been registered yet. The else branch also runs
            // when no record is found, so that case modifies rather than registers.
            if (vlaModelConfig != null && vlaModelConfig.getLong("vlaaccountid") == 0) {
                FahVlaBaseInfo fahVlaBaseInfo = new FahVlaBaseInfo();
                // The cube code serves as both the account number and the table name, matching
                // modifyVlaAccountBaseInfo.
                fahVlaBaseInfo.vlaNumber = bizModelBean.getCube();
                fahVlaBaseInfo.vlaDisplayName = bizModelBean.getNameString();
                fahVlaBaseInfo.vlaDescription = "";
                fahVlaBaseInfo.vlaTableName = bizModelBean.getCube();
                List<String> tableFields = bizModelBean.getIsFromSourceTableFields();
                // Arguments are the database route key, the JSON base info, the source-table field
                // list and a trailing null.
                FahVLAServiceResult<?> fahVLAServiceResult =
                        fahService.invokeBizService(
                                "FahVLAAccountService",
                                "registerVlaAccountJSON",
                                EPDMConstant.getDBRoute().getRouteKey(),
                                JSON.toJSON(fahVlaBaseInfo).toString(),
                                tableFields,
                                null);
                // Saving the returned id sends the next enable down the modify path instead of
                // registering again.
                vlaModelConfig.set("vlaaccountid", fahVLAServiceResult.vlaAccountId);
                SaveServiceHelper.save(new DynamicObject[]{vlaModelConfig});
            } else {
                this.modifyVlaAccountBaseInfo(bizModelBean);
                this.modifyVlaTableFields(bizModelBean);
            }
            // Runs after both the register path and the modify path, so the account always ends up
            // enabled.
            this.updateVlaAccountStatus(bizModelBean, true);
        }
    }


    /**
     * 注册业财VLA外部系统.
     */
    public void registerVlaExternalSystem() {

        FahVLAExternalSystemInfo param = new FahVLAExternalSystemInfo();
        // The database type is fixed to PostgreSQL. The single route key from EPDMConstant is
        // reused as the system key, router key and description.
        param.setDatabaseType(DBType.PostgreSQL);
        DBRoute dbRoute = EPDMConstant.getDBRoute();
        param.setSystemKey(dbRoute.getRouteKey());
        param.setDbRouterKey(dbRoute.getRouteKey());
        param.setDescription(dbRoute.getRouteKey());
        // Same value the constructor already sets.
        param.basePropValueStoreMode = VLABasePropValueStoreModeEnum.NUMBER_CODE;
        param.set_schemaId(schemeId);
        // The result is discarded; a failure reaches the caller only as the KDBizException thrown
        // by invokeBizService.
        fahService.invokeBizService(
                "FahVLAAccountService",
                "registerVlaExternalSystemJSON",
                JSON.toJSON(param).toString()
        );
    }

    /**
     * 修改业财VLA账户基础信息
     *
     * @param bizModelBean 模型信息
     */
    public void modifyVlaAccountBaseInfo(BizModelBean bizModelBean) {
        FahVlaBaseInfo fahVlaBaseInfo = new FahVlaBaseInfo();
        fahVlaBaseInfo.vlaNumber = bizModelBean.getCube();
        fahVlaBaseInfo.vlaDisplayName = bizModelBean.getNameString();
        fahVlaBaseInfo.vlaDescription = "";
        fahVlaBaseInfo.vlaTableName = bizModelBean.getCube();
        // The account is addressed by cube code, and the same base info as at registration is
        // resent.
        fahService.invokeBizService(
                "FahVLAAccountService",
                "modifyVlaAccountBaseInfoJSON",
                bizModelBean.getCube(),
                JSON.toJSON(fahVlaBaseInfo).toString()
        );

    }

    /**
     * 修改业财VLA账户表字段
     *
     * @param bizModelBean 模型信息
     */
    public void modifyVlaTableFields(BizModelBean bizModelBean) {
        List<String> tableFields = bizModelBean.getIsFromSourceTableFields();
        // Resends the current source-table field list for the account keyed by cube code, so a
        // later enable carries field changes made on the model.
        fahService.invokeBizService(
                "FahVLAAccountService",
                "modifyVlaTableFieldsJSON",
                bizModelBean.getCube(),
                tableFields, 1);

    }

    /**
     * 修改业财VLA账户过滤规则.
     */
    public void modifyVlaDataFilter(BizModelBean bizModelBean) {
        fahService.invokeBizService(
                "FahVLAAccountService",
                "modifyVlaDataFilterJSON",
                bizModelBean.getCube(), null, true);
    }


    /**
     * 更新业财VLA账户的启用状态
     */
    public void updateVlaAccountStatus(BizModelBean bizModelBean, boolean isEnable) {
        // enableBizModelToFah passes true here.
        fahService.invokeBizService(
                "FahVLAAccountService",
                "updateVlaAccountStatusJSON",
                bizModelBean.getCube(), isEnable);
    }

    /**
     * VLA账户当次同步初始化
     */
    public void doVlaInitialSync(BizModelBean bizModelBean) {
        if (bizModelBean.getModelSource() == BizModelSourceEnum.EDAH) {
            // Reads the sync progress first. A status of "2" is rejected with a "data is
            // initialising" error; any other value, including a missing one, starts a new initial
            // sync.
            FahVLAServiceResult<?> fahVLAServiceResult = queryVLASyncStatistic(bizModelBean);
            // Unchecked cast: the reply's resultData is expected to parse as a map.
            Map<String, Object> resultData = (Map<String, Object>) fahVLAServiceResult.resultData;
            String status = (String) resultData.get("status");
            if ("2".equals((status))) {
                throw new KDBizException(ResManager.loadKDString("数据正在初始化，请稍后再试。", "FahService_3", "epm-epbs-business"));
            } else {
                fahService.invokeBizService("FahVLAAccountService", "doVlaInitialSyncJSON", bizModelBean.getCube());
            }
        }
    }

    /**
     * 删除业财VLA账户.
     */
    public void dropVlaAccount(BizModelBean bizModelBean) {
        // Every exception is logged and swallowed, so callers never see a failure from the drop.
        try {
            if (bizModelBean.getModelSource() == BizModelSourceEnum.EDAH) {
                fahService.invokeBizService("FahVLAAccountService", "dropVlaAccountJSON", bizModelBean.getCube());
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 业财系统提供的：查询VLA同步初始化进度信息接口
     *
     * @return 同步进度信息
     */
    public FahVLAServiceResult<?> queryVLASyncStatistic(BizModelBean bizModelBean) {

        // Returns the whole parsed result; doVlaInitialSync reads its resultData.
        return fahService.invokeBizService(
                "FahQueryVLAInfoService",
                "queryVLASyncStatisticJSON",
                bizModelBean.getCube());

    }

    /**
     * 调用业财(会计事件库)的服务接口(使用REQUIRED_NEW新建事务，采用catch方式使对应的业务方捕获异常并进行具体的事务回滚操作)。
     *
     * @param serviceName  业财接口的所在的服务类型
     * @param methodName   业财接口的方法名称
     * @param request      业财接口的调用参数
     * @return 调取的结果对象
     */
    public FahVLAServiceResult<?> invokeBizService(String serviceName, String methodName, Object... request) {
        // requiresNewFunc runs the lambda in a new transaction and returns its value.
        return TXUtils.requiresNewFunc(tx -> {
            try {
                // Forwards the varargs request unchanged as the remote method's parameters, with
                // "fi" and "ai" as the first two dispatch arguments.
                Object result = DispatchServiceHelper.invokeBizService("fi", "ai", serviceName, methodName, request);
                if (result == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("调用会计事件库接口“%s”失败：返回值为空。", "FahService_2", "epm-epbs-business"), methodName));
                }
                // The reply is converted to its string form and parsed as JSON.
                FahVLAServiceResult<?> fahVLAServiceResult = JSONUtils.parse(result.toString(), FahVLAServiceResult.class);
                if (fahVLAServiceResult == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("调用会计事件库接口“%s”失败：返回值为空。", "FahService_2", "epm-epbs-business"), methodName));
                }
                // Only Failed is rejected; a Success or a missing status passes through.
                if (fahVLAServiceResult.resultStatus == FahServiceResultStatusEnum.Failed) {
                    throw new KDBizException(String.format(ResManager.loadKDString("调用会计事件库接口“%1$s”失败：%2$s", "FahService_1", "epm-epbs-business"), methodName, fahVLAServiceResult.getMsg()));
                }
                return fahVLAServiceResult;
            } catch (Exception e) {
                logger.error(methodName + "-error", e);
                throw new KDBizException(e.getMessage());
            }
        });

    }


}

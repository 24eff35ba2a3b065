package kd.epm.epbs.business.mservice;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.erp.report.bean.McRecSchemeBean;
import kd.epm.epbs.business.erp.report.service.AbstractMcRecSchemeExectueService;
import kd.epm.epbs.business.erp.report.service.McRecSchemeService;
import kd.epm.epbs.business.erp.service.ErpMcSnapshotCreateTask;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.business.olap.api.QueryOlapDataParam;
import kd.epm.epbs.business.openapi.DimQueryParamApi;
import kd.epm.epbs.business.spi.SpiServiceFactory;
import kd.epm.epbs.common.UpgradeServiceHelper;
import kd.epm.epbs.common.bean.AppConfigPropBean;
import kd.epm.epbs.common.bean.EpbsAppContext;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.configuration.factory.PermItemFactory;
import kd.epm.epbs.common.util.AppJarVersionQueryHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.job.AsynTaskHelper;

/**
 * 基础平台，业务通用接口
 */
public interface EpbsBizCommonMsService {
    /**
     * The service name is the interface's simple class name; BizCommonMethod holds the name of
     * bizCommonMethod.
     */
    String BizCommonMsService = EpbsBizCommonMsService.class.getSimpleName();

    String BizCommonMethod = "bizCommonMethod";

    /**
     * 统一的通用方法调用方法，不用修改接口。
     * 通过接口明进行一级分类，opKey进行二级分类处理。
     * 接口区分维度一般是业务接口类型，比如财务分析平台、预算；
     * 如果是按固定的一组接口进行维护的，可以考虑直接每个接口单独实现，不用opKey。
     *
     * @param context 上下文规范
     * @return 返回通用结果集合，可以返回任何结果
     */
    <T> EpbsContext<T> bizCommonMethod(EpbsContext context);


    /**
     * 同步附加配置属性
     *
     * @param context app配置属性key
     * @return String类型的属性
     */
    default EpbsOperationResult<String> syncConfigProp(EpbsAppContext<AppConfigPropBean> context) {
        EpbsOperationResult result = new EpbsOperationResult();
        // The context data must implement IAppConfigProp, otherwise the cast throws
        // ClassCastException.
        result.setData(ConfigurationContext.INSTANCE.loadProp(context.getAppType().getAppNum(), (IAppConfigProp) context.getData()));
        return result;
    }


    /**
     * 初始化边界权限数据
     *
     * @param context 入参
     * @return 边界权限数据
     */
    default EpbsOperationResult<Map<String, Map<String, PermItemBean>>> queryPermItems(EpbsAppContext context) {
        EpbsOperationResult result = new EpbsOperationResult();
        // The permission-item file path comes from the app's configuration, and PermItemFactory
        // builds the items from it.
        String prop = ConfigurationContext.INSTANCE.loadProp(context.getAppType().getAppNum(), AppConfigPropEnum.PERMITEM_FILE_PATH);
        result.setData(PermItemFactory.genPermItems(prop));
        return result;
    }

    /**
     * 查询olap库数据
     *
     * @param modelNum olap库编码
     * @param parmas   查询参数
     * @return 返回数据集合
     */
    default <T> EpbsOperationResult<T> queryOlapDatas(String modelNum, QueryOlapDataParam parmas) {
        // The default returns an empty result; an implementation that supports OLAP queries
        // overrides it.
        return new EpbsOperationResult();
    }

    /**
     * 查询维度数据
     *
     * @param context 维度查询参数
     * @return 返回维度数据集合
     */
    default <T> EpbsOperationResult<T> queryDims(DimQueryParamApi context) {
        return new EpbsOperationResult();
    }

    /**
     * 清理模型数据
     *
     * @param context 入参
     */
    default <T> EpbsOperationResult<T> clearModelData(CleanDataContext context) {
        return new EpbsOperationResult();
    }

    /**
     * 清理指定类型的缓存
     *
     * @param opKey     操作标识
     * @param cacheType 缓存类型
     * @param cacheKey  缓存key
     */
    default EpbsOperationResult clearCache(String opKey, String cacheType, String cacheKey) {
        // Delegates to CacheClearQueryHelper.
        return CacheClearQueryHelper.clearCache(opKey, cacheType, cacheKey);
    }

    /**
     * 查询 app jar 版本号
     *
     * @param appNum  appNum
     * @param jarName jarName
     * @return jar包版本号
     */
    default EpbsOperationResult queryJarVersion(String appNum, String jarName) {
        return AppJarVersionQueryHelper.getAppJarVersion(appNum, jarName);
    }


    /**
     * 执行升级
     *
     * @param context context
     * @return 升级结果
     */
    default EpbsOperationResult upgrade(EpbsAppContext context) {
        // The context data is used as the value of an "id in" filter, so it is expected to hold
        // the ids to upgrade.
        QFilter qFilter = new QFilter("id", "in", context.getData());
        return UpgradeServiceHelper.handleUpgrade(context.getAppType().getAppNum(), qFilter, false);
    }

    /**
     * 提交异步任务生成erp快照
     * @param context 任务参数
     * @return 任务id
     */
    default EpbsOperationResult executeErpTask(EpbsAppContext<Map<String, Object>> context){
        Map<String, Object> map = context.getData();
        String name = ErpMcSnapshotCreateTask.class.getName();
        // A fresh id is appended so each submission gets its own task name, "erp_snapshot_gen"
        // plus the id. The returned task id is wrapped as a success result.
        String idstr = ID.genStringId();
        String taskId = AsynTaskHelper.sendAsynTask("erp_snapshot_gen"+idstr, "erp_snapshot_gen"+idstr, context.getAppType().getAppNum(), map, name);
        return EpbsOperationResult.successOf(taskId);
    }

    /**
     * 执行erp任务
     * @param context 入参，opKey为erp_rpt时按batchId同步预处理数据
     * @return 执行结果
     */
    default EpbsOperationResult executeErp(EpbsAppContext<Map<String, Object>> context) {
        if("erp_rpt".equals(context.getOpKey())) {
            // batchId must be stored as a Long, otherwise the cast fails.
            McRecSchemeBean bean = McRecSchemeService.getInstance().get((Long) context.getData().get("batchId"));
            // The SPI instance registered as "McRecSchemeExecuteService" for this app type must
            // extend AbstractMcRecSchemeExectueService.
            AbstractMcRecSchemeExectueService service = (AbstractMcRecSchemeExectueService) SpiServiceFactory.getInstance(context.getAppType(), "McRecSchemeExecuteService");
            return service.syncPreData(bean);
        }
        // Any opKey other than erp_rpt gets an empty result.
        return  new EpbsOperationResult();
    }

    /**
     * 根据维度编码和层级等查找下面的维度数据集合
     * @param modelId  模型id
     * @param busmodelId 业务模型id
     * @param dimNum 维度编码
     * @param starTar 层级
     * @param <T>
     * @return 返回集合
     */
    default <T> EpbsOperationResult<T> findMemberByNumber(Long modelId, Long busmodelId,String dimNum,String starTar) {
        return new EpbsOperationResult();
    }


    /**
     * The default returns an empty result, as do the other lookups below that have no body.
     */
    default EpbsOperationResult<Map<Long,Map<String,Object>>> findMembersById(Long modelId, Long busModelId, String dimNum, boolean isMember,Collection<Long> memberIds) {
        return new EpbsOperationResult();
    }

    default <T> EpbsOperationResult<T> getMemberInfoByRange(String dimNumber, Long memberId, String memberNumber, String modelId,
        Long busModelId, int range, boolean isMember, boolean needNumber, Map<String, Object> otherParams) {
        return new EpbsOperationResult();
    }

    /**
     * 提交DI任务
     * @param params 任务参数
     */
    default void submitDITask(Map<String, Object> params) {

    }


    default <T> EpbsOperationResult<T> publishDIMessage(String mqMap) {
        return new EpbsOperationResult();
    }

    /**
     * 查询某个模型下的所有维度编码
     * @param modelId 模型id
     * @param busmodelId 业务模型id
     * @param <T>
     * @return 返回集合
     */
    default <T> EpbsOperationResult<T> getAllDimenNumberByModel(Long modelId, Long busmodelId) {
        return new EpbsOperationResult();
    }

    /**
     * 根据数据集id查询数据集
     * @param dataSetId 数据集id
     * @return 数据集信息
     */
    default  EpbsOperationResult<Map<String,Object>> getDataSetInfoById(Long dataSetId) {
        return new EpbsOperationResult();
    }


    default EpbsOperationResult<Map<String,Map<String,Object>>> getAllDimenExByExModel (Long modelId, Long busModelId) {
        return new EpbsOperationResult();
    }

    /**
     * 根据模型id查询模型信息
     * @param extModelId 模型id
     * @return 模型信息
     */
    default EpbsOperationResult<Map<String,Object>> getExtModelInfoById(Long extModelId) {
        return new EpbsOperationResult();
    }

    /**
     *  创建维度多F7的参数
     * @param pageId F7的标识
     * @param modelId 模型id
     * @param dimNumber 维度编码
     * @param dimName 维度名称
     * @return FormShowParameter 的基本参数信息
     */
    default EpbsOperationResult<FormShowParameter> createMulTiF7ShowParameter(String pageId, Long modelId,String dimNumber,String dimName) {
        return new EpbsOperationResult();
    }

    /**
     * 根据模型id查询输出模型维度的提取方式
     * @param modelId 模型id
     * @param busModelId 业务模型id
     */
    default EpbsOperationResult<Map<String, Set<String>>> getNumOrDataExtMembers(Long modelId,Long busModelId) {
        return new EpbsOperationResult();
    }

    /**
     * 获取所有维度的字段映射关系
     * @param modelId 默认模型id
     * @param selectFields 查询字段
     * @return key维度的简单类型的编码  value维度的下面的字段的对应关系
     */
    default EpbsOperationResult<Map<String, Map<String, Object>>> getDimFieldMap(Long modelId, Set<String> selectFields) {
        return new EpbsOperationResult();
    }

}

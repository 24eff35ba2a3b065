/*
 * Keeps the OLAP cube of a multi-dimensional business model in step with the model definition held
 * in EpbsModelCache. initBizModelOLAPBase creates the cube if it is absent and checks the server
 * version for extended models. It then drops the cube dimensions and measures the model no longer
 * has and creates or updates the ones it does. After that it adds partitions to a new cube,
 * rebuilds the aggregation shield blacklists and pushes dimension members last. updateOLAPBase
 * repeats the blacklist and member steps for enabled models whose dimension view belongs to a
 * changed group, and the drop methods remove members from the affected cubes.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.relation.RdMetaServiceHelper;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.metric.RelationMetricDim;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

public class BizModelInitHelper {

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BizModelInitHelper.class);

    /**
     * 模型初始化
     */
    public static void initBizModelOLAPBase(long bizModelId, EpbsModelCache modelCache) {
        long modelId = ((ModelBean) modelCache.getModel()).getId();
        BizModelBean bizModel = modelCache.getBizModelById(bizModelId);
        // Only multi-dimensional models have a cube, so any other kind returns here without
        // touching OLAP.
        if (!bizModel.isMultiModel()) {
            return;
        }
        String cube = bizModel.getCube();
        // Remembers whether the cube was created in this call, so partitions are added only to a
        // freshly created cube.
        boolean isNewCube = false;
        //创建立方体
        if (!OlapServiceHelper.isExistCube(cube, modelId)) {
            OlapServiceHelper.createCubeSchemes(bizModel, modelId);
            isNewCube = true;
        }

        if(bizModel.isExtMultiModel()){
            Tuple<Integer, Integer, Integer> olapServerVersion = OlapServiceHelper.getOlapServerVersion(((ModelBean) modelCache.getModel()).getId(),cube);
            // Compares the first two version parts. 9.24 fails the second test (p1 is 9 and 24 <
            // 25), 8.x fails the first, and 9.25 or 10.0 pass.
            if(olapServerVersion.p1 < 9 || olapServerVersion.p1 == 9 && olapServerVersion.p2 < 25){
                throw new KDBizException(ResManager.loadKDString("请将多维数据库版本升级到9.25以上。","OlapServiceHelper_12","epm-epbs-business",new Object[]{}));
            }
        }

        // The set holds the names the cube already has. Removing the empty string keeps a blank
        // entry from being treated later as an obsolete dimension to drop.
        Set<String> dimensions = Arrays.stream(OlapServiceHelper.getDimensionOrMeasures(modelId, cube)).collect(Collectors.toSet());
        dimensions.remove("");

        // An MDD model keeps its values in the single money measure, so that measure is created
        // when the cube lacks it.
        if(bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD &&
                !dimensions.contains(FacTabFieldDefEnum.FIELD_MONEY.getField())){
            OlapServiceHelper.createMeasureSchemes(cube, modelId, null, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
        }
        Set<String> measures = new HashSet<>(10);

        if(bizModel.isExtMultiModel()) {
            if(bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD){
                //关联指标维初始化维度
                if(!dimensions.contains(bizModel.getRelationMetricDim().getNumber())) {
                    OlapServiceHelper.createDimensionSchemes(bizModel, bizModel.getRelationMetricDim(), modelCache);
                }else {
                    // Taking the existing relation metric dimension out of the set keeps the drop
                    // loop below from deleting it, because it is not matched against the model's
                    // own dimension list.
                    dimensions.remove(bizModel.getRelationMetricDim().getNumber());
                }
            }
        }

        //获得多维数据库中业务模型对应的维度/度量
        if(bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD){
            measures.add(FacTabFieldDefEnum.FIELD_MONEY.getField());
        }else if(bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDDX){
            measures = OlapServiceHelper.getCubeMeasures(modelId, cube);
        }
        dimensions.removeAll(measures);

        //业务模型对应的维度/度量
        Collection<IBizModelDim> dimCollection = bizModel.getBizModelDimCollection();
        // Splits the model's dimensions by measure type; these number lists decide which cube
        // entries are obsolete.
        List<String> _dims = dimCollection.stream().filter(o -> o.getMdDimType() != MDDimTypeEnum.MEASURE).map(IBizModelDim::getNumber).collect(Collectors.toList());
        List<String> _measures = dimCollection.stream().filter(o -> o.getMdDimType() == MDDimTypeEnum.MEASURE).map(IBizModelDim::getNumber).collect(Collectors.toList());

        // A failed dimension drop is logged and skipped so the remaining steps still run. A failed
        // measure drop below is not caught and aborts the whole method.
        for (String dimension : dimensions) {
            if(!_dims.contains(dimension)) {
                //删除业务模型中已不存在的维度
                try {
                    OlapServiceHelper.dropDimensionSchemes(dimension, cube, modelId);
                } catch (Exception e){
                    logger.error("drop dimension error", e);
                }
            }
        }
        // Only MDDX models define measures of their own; for MDD the measure set holds just the
        // money measure, which is never dropped.
        if(bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDDX) {
            for (String measure : measures) {
                if (!_measures.contains(measure)) {
                    //删除业务模型中已不存在的度量
                    OlapServiceHelper.dropMeasureSchemes(measure, cube, modelId);
                }
            }
        }

        // Non-measure dimensions missing from the cube are created. For MDDX, measures are created
        // if missing and otherwise modified, so the data type and calculation mode ("all" for a
        // dynamic-calc metric, else "none") follow the model. For MDD, measure-type entries get no
        // schema.
        for (IBizModelDim bizModelDimBean : dimCollection) {
            //处理维度及度量
            MDDimTypeEnum mdDimType = bizModelDimBean.getMdDimType();
            if(mdDimType != MDDimTypeEnum.MEASURE){
                if(!dimensions.contains(bizModelDimBean.getNumber())) {
                    OlapServiceHelper.createDimensionSchemes(bizModel, bizModelDimBean, modelCache);
                }
            }else{
                if(bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDDX) {
                    if(!measures.contains(bizModelDimBean.getNumber())) {
                        OlapServiceHelper.createMeasureSchemes(cube, modelId, bizModelDimBean.getOlapDataType(), bizModelDimBean.getNumber(), bizModelDimBean.isDynamicCalcMetric() ? "all" : "none");
                    }else {
                        OlapServiceHelper.modifyMeasureSchemes(cube, modelId, bizModelDimBean.getOlapDataType(), bizModelDimBean.getNumber(), bizModelDimBean.isDynamicCalcMetric() ? "all" : "none");
                    }
                }
            }
        }
        if (isNewCube) {
            //创建分区
            OlapServiceHelper.addPartitions(bizModel);
        }

        //初始化聚合屏蔽规则
        initAggShieldRuleBlackList(bizModel, modelCache);

        if(bizModel.isExtMultiModel()) {
            if(bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD){
                RelationMetricDim relationMetricDim = bizModel.getRelationMetricDim();
                //维度成员同步
                syncDimMembers(bizModel.getRelationMetricDim(), modelId, bizModel);
                // Cube members of the relation metric dimension that the model no longer lists are
                // dropped. An entry named like the dimension itself is excluded from the drop set.
                Set<String> memberNumbers = relationMetricDim.getMembers().stream().map(BaseBean::getNumber).collect(Collectors.toSet());
                Set<String> dropMembers = Arrays.stream(OlapServiceHelper.getMembers(modelId, cube, relationMetricDim.getNumber())).filter(o -> !memberNumbers.contains(o)).collect(Collectors.toSet());
                dropMembers.remove(bizModel.getRelationMetricDim().getNumber());
                //删除关联指标成员(立方体，关联指标维度，待删除的成员，modelId)
                OlapServiceHelper.batchDropDimensionMembers(cube, relationMetricDim.getNumber(), dropMembers, modelId);
            }
        }

        //维度成员同步
        for (IBizModelDim bizModelDimBean : dimCollection) {
            syncDimMembers(bizModelDimBean, modelId,bizModel);
        }

    }

    /**
     * Writes the aggregation shield blacklists for the model's cube. In a consolidation domain,
     * each Process dimension gets the consolidation-entity dimensions other than itself. Multi
     * models that are not extended instead follow the dimension priority list. Extended MDD models
     * get one blacklist for "Metric" holding every NORMAL dimension.
     */
    private static void initAggShieldRuleBlackList(BizModelBean bizModel, EpbsModelCache modelCache){
        Collection<IBizModelDim> dimCollection = bizModel.getBizModelDimCollection();
        Long modelId = ((ModelBean) modelCache.getModel()).getId();
        BizModelDomainBean bizModelDomain = modelCache.getBizModelDomainById(bizModel.getBizModelDomainId());

        if(bizModelDomain.isConsolidation()) {
            //编辑聚合屏蔽规则黑名单
            List<String> dimList = dimCollection.stream().filter(IBizModelDim::isConsolidationEntityDim).map(IBizModelDim::getNumber).collect(Collectors.toList());
            for (IBizModelDim bizModelDimBean : dimCollection) {
                DimTypeEnum dimType = bizModelDimBean.getDimType();
                if(dimType == DimTypeEnum.Process){
                    // The list is shared by all Process dimensions, so a number removed here stays
                    // removed for later ones. When nothing is left, no blacklist is written.
                    dimList.remove(bizModelDimBean.getNumber());
                    if(!dimList.isEmpty()) {
                        OlapServiceHelper.createAggShieldRuleBlackList(modelId, bizModel.getCube(), bizModelDimBean.getNumber(), dimList);
                    }
                }
            }
        }
        if(bizModel.isMultiAndNotExtModel()) {
            List<String> dimPriorityList = bizModel.getDimPriorityList();
            if(dimPriorityList != null){
                List<String> beforeDimList = new ArrayList<>(10);
                // Entries are dimension ids as strings; a non-numeric entry throws
                // NumberFormatException. Each dimension in priority order is blacklisted against
                // every other model dimension not handled before it. With priorities A, B, C over
                // dimensions A, B, C, this gives A → [B, C], B → [C] and C → [].
                for (String dimId : dimPriorityList) {
                    DimensionBean dimension = modelCache.getDimensionById(Long.parseLong(dimId));
                    List<String> dimList = new ArrayList<>(10);
                    for (IBizModelDim bizModelDimBean : dimCollection) {
                        DimensionBean _dimension = modelCache.getDimensionById(bizModelDimBean.getDimensionId());
                        // Dimensions are compared by object identity as returned from the cache,
                        // while earlier ones are matched by number.
                        if (dimension != _dimension && !beforeDimList.contains(_dimension.getNumber())) {
                            dimList.add(_dimension.getNumber());
                        }
                    }
                    OlapServiceHelper.createAggShieldRuleBlackList(modelId, bizModel.getCube(), dimension.getNumber(), dimList);
                    beforeDimList.add(dimension.getNumber());
                }
            }
        }else if(bizModel.isExtMultiModel() && bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD){
            List<String> dimList = new ArrayList<>(10);
            for (IBizModelDim bizModelDimBean : dimCollection) {
                if(bizModelDimBean.getMdDimType() == MDDimTypeEnum.NORMAL) {
                    dimList.add(bizModelDimBean.getNumber());
                }
            }
            OlapServiceHelper.createAggShieldRuleBlackList(modelId, bizModel.getCube(), "Metric", dimList);
        }

    }

    /**
     * Reacts to a change of dimension dimId in view group groupId. It skips models that are
     * disabled, have no cube name, whose cube is missing from OLAP, or whose dimension is not in
     * the cube. Relation models are handed to the relation metadata helper instead.
     */
    public static void updateOLAPBase(long modelId, long dimId, long groupId){
        //模型
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
        Collection<BizModelBean> bizModelCollection = modelCache.getBizModelCollection();
        for (BizModelBean bizModelBean : bizModelCollection) {
            if(!bizModelBean.isEnable()){
                continue;
            }
            //根据业务模型获取魔方名称cube
            String cube = bizModelBean.getCube();
            if (StringUtils.isEmpty(cube)) {
                continue;
            }
            if(bizModelBean.isMultiModel()){
                //判断cube是否在OLAP中存在
                if(!OlapServiceHelper.isExistCube(cube, modelId)){
                    continue;
                }
                List<IBizModelDim> dimCollection = bizModelBean.getBizModelDimCollection(dimId);
                for (IBizModelDim bizModelDim : dimCollection) {
                    if(!OlapServiceHelper.isExistDimension(cube, modelId, bizModelDim.getNumber())){
                        continue;
                    }
                    List<Long> viewIds = bizModelDim.getViewIds();
                    // Only the first view of the dimension decides whether it belongs to the
                    // changed group; a dimension without views is skipped. The blacklists are
                    // rebuilt once for each matching dimension.
                    if(!viewIds.isEmpty() && modelCache.getViewById(viewIds.get(0)).getGroupId() == groupId){
                        //编辑聚合屏蔽规则黑名单
                        initAggShieldRuleBlackList(bizModelBean, modelCache);
                        //成员同步
                        syncDimMembers(bizModelDim, modelId, bizModelBean);
                    }
                }
            }else if(bizModelBean.isRelationModel()) {
                // A KDBizException from the relation sync is logged by message only, so the
                // remaining models still update; other exceptions propagate.
                try {
                    //同步关联关系模型数据
                    RdMetaServiceHelper.syncDimStruct(modelCache, bizModelBean, dimId, groupId);
                }catch (KDBizException e){
                    logger.error(e.getMessage());
                }
            }
        }
    }


    /**
     * OLAP维度成员同步
     */
    private static void syncDimMembers(IBizModelDim bizModelDimBean, long modelId, BizModelBean bizModel) {
        //维度成员操作
        OlapServiceHelper.batchCreateMembers(modelId, bizModel, bizModelDimBean);
    }


    /**
     * 删除指定成员
     */
    public static void dropDimensionMember(long modelId, long bizmodelId, String dimNum, String memNum) {
        // An unknown business model id leaves the method without any OLAP call.
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
        BizModelBean bizModelBean = modelCache.getBizModelById(bizmodelId);
        if(bizModelBean != null) {
            String cubeName = bizModelBean.getCube();
            OlapServiceHelper.dropDimensionMember(cubeName, dimNum, memNum, modelId);
        }
    }

    /**
     * 批量删除
     */
    public static void batchDropDimensionMembers(long modelId, long dimensionId, Set<String> memberNumbers) {
        // For every business model that uses the dimension, numbers still present in any of that
        // dimension's views are taken out of the drop set. A member deleted from one view but used
        // by another view therefore stays in the cube. For example, a request of {M1, M2}, where
        // one view still has M2, drops only M1.
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId,dimensionId);
        Collection<BizModelBean> bizModelCollection = modelCache.getBizModelCollection();
        for (BizModelBean bizModelBean : bizModelCollection) {
            List<IBizModelDim> dimCollection = bizModelBean.getBizModelDimCollection(dimensionId);
            for (IBizModelDim bizModelDim : dimCollection) {
                // A fresh copy is made for each dimension, so the filtering for one dimension does
                // not narrow the set for the next.
                Set<String> dropMembers = new HashSet<>(memberNumbers);
                for (Long viewId : bizModelDim.getViewIds()) {
                    Map<String, List<MemberBean>> numberMemberMap = epbsMemberCache.getNumberMemberMap(viewId);
                    if(numberMemberMap != null) {
                        dropMembers.removeAll(numberMemberMap.keySet());
                    }
                }
                batchDropDimensionMembers(modelCache, bizModelBean.getId(), bizModelDim.getNumber(), dropMembers);
            }
        }
    }

    /**
     * Unknown ids and models that are not multi-dimensional are skipped. The OLAP model id is
     * taken from the cache rather than passed in.
     */
    private static void batchDropDimensionMembers(EpbsModelCache modelCache, long bizmodelId, String dimNum, Collection<String> members) {
        BizModelBean bizModelBean = modelCache.getBizModelById(bizmodelId);
        if(bizModelBean != null && bizModelBean.isMultiModel()) {
            String cubeName = bizModelBean.getCube();
            OlapServiceHelper.batchDropDimensionMembers(cubeName, dimNum, members, ((ModelBean) modelCache.getModel()).getId());
        }
    }

}

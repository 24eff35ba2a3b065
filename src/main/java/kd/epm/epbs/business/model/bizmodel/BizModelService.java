/*
 * Enables or disables business models that belong to one model, and persists the result. The
 * id-based batchEnable loads minimal records and delegates to the object-based one. That method
 * enables each model through executeBizModelEnable, or for EDAH-sourced models updates account
 * status on disable, and collects per-model failures as messages instead of stopping. In one new
 * transaction it then switches on the disabled relation entities of the models that were enabled
 * and saves all passed records, and afterwards invalidates the model cache. Subclasses can supply
 * default-member creation through createNoneMember.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.model.bizmodel.er.ModelErResponse;
import kd.epm.epbs.business.model.bizmodel.fah.FahService;
import kd.epm.epbs.common.enums.model.BizModelSourceEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.TXUtils;

public  class BizModelService implements Serializable
{
    /**
     * Mutable through setModelId; every cache lookup reads it at call time, so changing it
     * redirects later calls to another model.
     */
    private long modelId;
    public BizModelService(long modelId) {
        this.modelId = modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    protected long getModelId() {
        return modelId;
    }

    protected String getRefRelationModelEntityFormId() {
        // Resolves the actual form id of the relation-model entity for this model, through the
        // cache variant used while building models.
        return EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(this.modelId).getMetaDataEntity("epbs_relationmodelentity");
    }

    protected void genMetaDataFormId(long id) {
        new BizModelMetadataOp(this.getModelId(), id).gen();
    }

    /**
     * The order matters: default members are created first, then the ER base and OLAP base are
     * initialised from the cache read here, then the cache is invalidated so that metadata
     * generation sees fresh data. Any KDBizException stops the remaining steps for this id.
     */
    protected void executeBizModelEnable(long id){
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(this.modelId);
        BizModelBean bizModel = modelCache.getBizModelById(id);

        //启用时检查字段的默认成员是否存在，不存在则创建
        BizModelSourceEnum modelSource = bizModel.getModelSource();
        // Default members are only checked for EDAH-sourced models, and only for domain-sourced
        // fields that have a dimension.
        if(modelSource==BizModelSourceEnum.EDAH){
            Collection<IBizModelDim> bizModelDimCollection = bizModel.getBizModelDimCollection();
            for(IBizModelDim bizModelDim:bizModelDimCollection){
                DimensionBean dimensionBean = bizModelDim.getDimensionBean();
                if(dimensionBean!=null&&bizModelDim.isFromDomain()){
                    MemberBean member = bizModelDim.getMember(dimensionBean.getDefaultMemberNumber());
                    if(member==null){
                        createNoneMember(bizModelDim);
                        //清除成员相关的线程缓存
                        ThreadCache.remove("getMemberMap&"+bizModel.getId()+bizModelDim.getNumber());
                        ThreadCache.remove("members_getDimMember&"+bizModelDim.getNumber());
                        List<Long > viewIds=  bizModelDim.getViewIds();
                        for( Long viewId:viewIds){
                            ThreadCache.remove("getMembers"+viewId);
                        }

                    }

                }
            }

        }

        ModelErResponse modelErResponse = BizModelErInitHelper.initErBase(id, this.getModelId());
        // The error text is a format pattern filled with the error numbers. batchEnable catches
        // the thrown KDBizException and records it as this model's failure.
        if (modelErResponse.getErrorMsg() != null) {
            throw new KDBizException(String.format(modelErResponse.getErrorMsg().loadKDString(), modelErResponse.getErrorNumbers()));
        }

        BizModelInitHelper.initBizModelOLAPBase(id, modelCache);
        //刷新模型缓存
        EpbsModelCacheHelper.invalidateModelKeyById(this.modelId);

        this.genMetaDataFormId(id);
    }

    /**
     * 为字段创建默认成员，默认实现为空
     */
    protected void createNoneMember(IBizModelDim bizModelDim) {
    }

    /**
     * 批量启用或禁用
     * @return key: 失败的模型id；value:为失败原因
     */
    public final Map<Long, String> batchEnable(boolean isEnable, Long... bizModels) {
        // Loads only enable, type, name and id for the given ids, then delegates.
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(this.modelId);
        // The ids go into an in filter, so unknown ids simply produce fewer records and no error.
        DynamicObject[] tempObjs = BusinessDataServiceHelper.load(modelCache.getMetaDataEntity("epbs_bizmodel"), "enable,type,name," + "id", new QFilter("id", "in", bizModels).toArray());
        return this.batchEnable(isEnable, tempObjs);
    }

    /**
     * Returns a map from failed id to message. An empty map means every model succeeded.
     */
    public final Map<Long, String> batchEnable(boolean isEnable, DynamicObject... bizModels) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(this.modelId);
        Map<Long, String> result = new HashMap<>(16);
        List<Long> relationEnableIdList = new ArrayList<>(10);
        for (DynamicObject tempObj : bizModels) {
            long id = tempObj.getLong("id");
            // An id of 0 marks an unsaved record. This throw sits outside the try, so it aborts
            // the whole batch before anything is saved, even after earlier models were already
            // processed.
            if (id == 0) {
                throw new KDBizException(ResManager.loadKDString("请先保存模型。", "BizModelService_1", "epm-epbs-business"));
            }
            BizModelBean bizModelBean =  modelCache.getBizModelById(id);
            try {
                // On disable, only EDAH-sourced models have their account status updated; other
                // models just have their flag flipped.
                if (isEnable) {
                    this.executeBizModelEnable(id);
                    relationEnableIdList.add(id);
                } else {
                    if(bizModelBean.getModelSource() ==BizModelSourceEnum.EDAH){
                        FahService.getInstance().updateVlaAccountStatus(bizModelBean, false);
                    }
                }
                // The flag is written as the string "1" or "0", and only when the steps above did
                // not throw.
                tempObj.set("enable", isEnable ? "1" : "0");
            } catch (KDBizException e) {
                if (isEnable) {
                    result.put(id, String.format(ResManager.loadKDString("模型“%1$s”启用失败：%2$s", "BizModelServiceHelper_10", "epm-epbs-business"), tempObj.getString("name"), e.getMessage()));
                } else {
                    result.put(id, String.format(ResManager.loadKDString("模型“%1$s”禁用失败：%2$s", "BizModelServiceHelper_11", "epm-epbs-business"), tempObj.getString("name"), e.getMessage()));
                }
                try{
                    if(bizModelBean.getModelSource()==BizModelSourceEnum.EDAH){
                        FahService.getInstance().updateVlaAccountStatus(bizModelBean, !isEnable);
                    }
                }catch(Exception e1){
                }
            }

        }
        // Removes any id recorded as failed, so relation entities are only switched on for models
        // that enabled cleanly. On disable the list is empty.
        relationEnableIdList.removeAll(result.keySet());
        // Loading relations, saving them and saving the business model records share one new
        // transaction.
        TXUtils.requiresNew("batchEnable", k -> {
            // Only relation records still marked as not enabled are loaded, so already enabled
            // ones are not re-saved.
            DynamicObject[] relationDims = BusinessDataServiceHelper.load(this.getRefRelationModelEntityFormId(), "isenable,dimbasedatas.bdenableflag",
                    new QFilter("bizmodel.id", "in", relationEnableIdList).and(new QFilter("isenable", "=", "0")).toArray());

            if (relationDims != null) {
                for (DynamicObject refTempObj : relationDims) {
                    refTempObj.set("isenable",true);
                    DynamicObjectCollection dimbasedatas = refTempObj.getDynamicObjectCollection("dimbasedatas");
                    if(dimbasedatas !=null) {
                        for (DynamicObject dimbasedata : dimbasedatas) {
                            dimbasedata.set("bdenableflag", true);
                        }
                    }
                }
                SaveServiceHelper.save(relationDims);
            }
            // Saves every record passed in, including failed ones, whose enable field was left
            // unchanged.
            SaveServiceHelper.save(bizModels);
        });

        EpbsModelCacheHelper.invalidateModelKeyById(this.modelId);

        return result;
    }

}

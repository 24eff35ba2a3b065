/*
 * Keeps the shared epbs_model table in step with per-app model records: each row copies a fixed
 * field list from its app's own model and records in appnums, a comma-wrapped set such as ',A,B,',
 * every app that uses it. saveEpbsModel creates or updates one row, updateEpbsModel re-copies
 * fields for many rows grouped by source app, removeEpbsModel2Appnum strips apps and deletes rows
 * left with none, and deleteEpbsModel drops rows outright. Writes run in new transactions through
 * TXUtils.requiresNew and are followed by model cache invalidation; the public save, update and
 * delete paths log failures and rethrow them as KDBizException.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

/**
 * packageName kd.epm.epbs.business.bd.model
 * description 跨产品同步体系相关信息
 */
public class ModelSyncBaseImpl implements ModelSyncService {
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(ModelListHelper.class);

    protected static final String APPNUM = "appnums";
    /**
     * Fields copied from the app model onto epbs_model; both save paths and updateEpbsModel
     * iterate this list, so a name added here is copied by all of them.
     */
    protected static  final String EpbsModelSaveFields = "id,number,name,shownumber,description,modifier,modifytime,creator,createtime,status,enable,datasource";


    /**
     * Returns a new instance on each call; the class holds no instance state.
     */
    public static ModelSyncService getInstance(){
        return new ModelSyncBaseImpl();
    }

    @Override
    public void saveEpbsModelByReportType(Long modelId,String reportType){
        //查询必须存在一个应用和report关联的
         AppModelEnum appModelEnum = Arrays.stream(AppModelEnum.values()).filter(e->StringUtils.isNotEmpty(e.getReportType()) && e.getReportType().equals(reportType)).findFirst().orElseGet(()->null);
         if(null==appModelEnum){
             return;
         }
        saveEpbsModel(modelId,appModelEnum.getAppType(),new AppTypeEnum[]{appModelEnum.getAppType()});
    }

    @Override
    public void saveEpbsModel(Long modelId,AppTypeEnum srcAppType,AppTypeEnum[] appTypes){
        //1.获取本体系数据、2.查询本体系数据；3.数据合并后保存
        if(null == appTypes||appTypes.length==0){
            return;
        }
        try {
            DynamicObject modelByApp = ModelUtil.loadAppModel(modelId,srcAppType.getAppNum());
            if(null ==modelByApp){
                return;
            }
            saveEpbsModel(modelByApp,srcAppType,appTypes);
        }catch (Exception e){
            logger.error(String.format("应用体系保存异常:%s-%s-[%s]",modelId,srcAppType.getAppNum(),Arrays.stream(appTypes).map(AppTypeEnum::getAppNum).collect(Collectors.joining(","))));
            throw  new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }

    }

    @Override
    public void updateEpbsModel(Collection<Long> modelIds) {
        try {
            // srcappnum is loaded so rows can be grouped by their source app.
            DynamicObject[] epbsModelDyns = BusinessDataServiceHelper.load("epbs_model", Joiner.on(",").join(EpbsModelSaveFields,"srcappnum",APPNUM), new QFilter("id", "in", modelIds).toArray());
            if(ArrayUtils.isEmpty(epbsModelDyns)){
                return;
            }

            // Grouping by source app and then by id lets each app's models be fetched in one
            // loadAppModel call.
            Map<String, Map<Long, DynamicObject>> epbsModelMap = Arrays.stream(epbsModelDyns).collect(Collectors.groupingBy(k->k.getString("srcappnum"),Collectors.toMap(e1->e1.getLong("id"),e1->e1)));
            Iterator<Map.Entry<String, Map<Long, DynamicObject>>> iterator = epbsModelMap.entrySet().iterator();
            iterator.forEachRemaining(e->{
                List<DynamicObject> appModelDyns = ModelUtil.loadAppModel(e.getValue().keySet(),e.getKey());
                for (DynamicObject appModel : appModelDyns) {
                    // App models are matched back to rows by id; rows with no returned app model
                    // keep their old values.
                    DynamicObject update = e.getValue().get(appModel.getLong("id"));
                    for (String s : EpbsModelSaveFields.split(",")) {
                        // Values are copied as they are, unlike the protected saveEpbsModel, which
                        // stores a DynamicObject value as its id.
                        update.set(s,appModel.get(s));
                    }
                }
            });
            // All rows are saved together in one new transaction after every group is updated, and
            // their cache keys are invalidated afterwards.
            TXUtils.requiresNew(tx->SaveServiceHelper.save(epbsModelDyns));
            ModelCacheHelper.invalidateModelKey(Arrays.stream(epbsModelDyns).collect(Collectors.toList()));


        }catch (Exception e){
            logger.error(String.format("应用体系批量更新异常:%s",modelIds));
            throw  new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    @Override
    public void deleteEpbsModel(Collection<Long> modelIds){
        try {
            // The rows are queried before deletion because afterwards they could no longer be read
            // for cache invalidation; the delete and the invalidation share one new transaction.
            final DynamicObjectCollection query = QueryServiceHelper.query("epbs_model", "id,number", new QFilter[]{new QFilter("id", "in", modelIds)});
            TXUtils.requiresNew("epbs.deleteEpbsModel",tx->{
                doDeleteEpbsModel(modelIds);
                ModelCacheHelper.invalidateModelKey(query);
            });

        }catch (Exception e){
            logger.error(String.format("应用体系批量删除异常:%s",modelIds));
            throw  new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }

    /**
     * description 通过appnums 移除敞亮中的相关属性，当为空时，删除该数据
     */
    @Override
    public void removeEpbsModel2Appnum(Map<Long, Collection<AppTypeEnum>> model2Appnums) {
        if(model2Appnums.isEmpty())return;

        List<Long> delList = new ArrayList<>(10);
        List<DynamicObject> updateList = new ArrayList<>(10);

        DynamicObject[] load = BusinessDataServiceHelper.load("epbs_model", "id,number,appnums", new QFilter("id", "in", model2Appnums.keySet()).toArray());
        if(load == null || load.length<=0)return;
        for (DynamicObject dy : load) {
            String appnum = dy.getString("appnums");
            // Blank pieces from the leading and trailing commas are dropped, e.g. ',A,B,' gives
            // {A,B}; removing A leaves {B}, written back as ',B,', while removing both deletes the
            // row.
            Set<String> collect = Arrays.stream(appnum.split(",")).filter(e -> StringUtils.isNotEmpty(e)).collect(Collectors.toSet());
            model2Appnums.get(dy.getLong("id")).forEach(e->collect.remove(e.getAppNum()));
            if (collect.isEmpty()) {
                delList.add(dy.getLong("id"));
            } else {
                dy.set("appnums", collect.stream().collect(Collectors.joining(",", ",", ",")));
                updateList.add(dy);
            }
        }

        TXUtils.requiresNew("epbs.modelupdateappnum",tx->{
            if(!delList.isEmpty()){
                //删除体系同时删除权限关系
                DeleteServiceHelper.delete("epbs_model", new QFilter("id", "in", delList).toArray());
                ModelPermHelper.delete(delList);
            }
            if(!updateList.isEmpty()){
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
        });

        // Cache keys are invalidated for every loaded row, whether it was deleted or updated.
        ModelCacheHelper.invalidateModelKey(Arrays.stream(load).collect(Collectors.toList()));

    }

    protected void saveEpbsModel(DynamicObject modelByApp,AppTypeEnum srcAppType,AppTypeEnum[] appTypes) {
        // The epbs_model row shares the app model's id; when none exists a new row is created with
        // srcappnum set, and its id is then copied from the app model with the other fields.
        DynamicObject[] load = BusinessDataServiceHelper.load(new Object[]{modelByApp.getLong("id")}, MetadataServiceHelper.getDataEntityType("epbs_model"));
        boolean isSyncappNums = true;
        // Target apps plus the source app form the new appnums, and existing entries are merged
        // in, so this path only adds apps and never removes them.
        Set<String> appnums = Arrays.stream(appTypes).map(e -> e.getAppNum()).collect(Collectors.toSet());
        appnums.add(srcAppType.getAppNum());
        DynamicObject epbsModel;
        if(load.length==0){
            isSyncappNums = false;
            epbsModel = ORM.create().newDynamicObject("epbs_model");
            epbsModel.set("srcappnum",srcAppType.getAppNum());
        }else{
             epbsModel = load[0];
             List<String> collect = Arrays.stream(epbsModel.getString("appnums").split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
             appnums.addAll(collect);
             isSyncappNums = collect.size()!=appnums.size();
        }
        // Written in comma-wrapped form, e.g. {A,B} becomes ',A,B,' (order follows the set), which
        // the '%,X,%' LIKE patterns in the F7 filters rely on.
        epbsModel.set("appnums",appnums.stream().collect(Collectors.joining(",", ",", ",")));
        for (String s : EpbsModelSaveFields.split(",")) {
            Object value = modelByApp.get(s);
            // Fields holding a DynamicObject are stored as its id; all other values are copied
            // directly.
            epbsModel.set(s,(value instanceof DynamicObject)?((DynamicObject) value).getLong("id"):value);
        }
        // New rows go through save and existing rows through update, each in its own new
        // transaction.
        if(load.length==0){
            TXUtils.requiresNew(tx->SaveServiceHelper.save(new DynamicObject[]{epbsModel}));
        }else {
            TXUtils.requiresNew(tx->SaveServiceHelper.update(new DynamicObject[]{epbsModel}));
        }
        ModelCacheHelper.invalidateModelKey(Collections.singleton(epbsModel));
    }

    protected void doDeleteEpbsModel(Collection<Long> modelIds) {
        // Deletes only the epbs_model rows; unlike removeEpbsModel2Appnum, this does not touch
        // permission records.
        DeleteServiceHelper.delete("epbs_model", new QFilter("id", "in", modelIds).toArray());
    }


}

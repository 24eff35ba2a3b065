/*
 * Saves a parameter setting by its number, either as a definition edit from the parameter list
 * (isSource) or as a value save from a settings page. save() first runs validator(), then inside
 * one transaction it looks up the preset record by number. It updates or creates the definition,
 * writes the value row into t_epbs_param_set through updateEntryData, and clears the parameter
 * caches that ParamSettingService reads. It ends with an operation log when opDescs is non-empty,
 * and any exception marks the transaction for rollback and is rethrown.
 */
package kd.epm.epbs.business.paramsetting;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.ProjectConstant;

public class ParamSetSaveOp {

    /**
     * When false, validation is skipped and save only writes the value of an already existing
     * parameter; the two-argument constructor leaves it false.
     */
    private boolean isSource = false;

    private ParamSettingModel model;

    /**
     * Only its emptiness is checked: a non-empty collection makes save write an operation log.
     */
    private Collection<String> opDescs;

    public ParamSetSaveOp(ParamSettingModel model, Collection<String> opDescs) {
        this.model = model;
        this.opDescs = opDescs;
    }

    public ParamSetSaveOp(boolean isSource, ParamSettingModel model, Collection<String> opDescs) {
        this(model, opDescs);
        this.isSource = isSource;
    }

    /**
     * Checks run only when isSource is true, in this order: number present, number format per
     * NumberRuleUtils, name, then description. The first failure is returned, so later checks are
     * not reached; otherwise a default result is returned, which save treats as success.
     */
    protected EpbsOperationResult validator() {

        if (isSource) {
            if (StringUtils.isEmpty(model.getNumber())) {
                return new EpbsOperationResult(false, ResManager.loadKDString("编码不能为空。", "ParamSetSaveOp_1", "epm-epbs-business", new Object[0]));
            }

            if (!NumberRuleUtils.checkNumber(model.getNumber())) {
                return new EpbsOperationResult(false, NumberRuleUtils.getMessage());
            }

            if (model.getName() == null || StringUtils.isEmpty(model.getName().getLocaleValue())) {
                return new EpbsOperationResult(false, ResManager.loadKDString("名称不能为空。", "ParamSetSaveOp_2", "epm-epbs-business", new Object[0]));
            }

            if (model.getDesc() == null || StringUtils.isEmpty(model.getDesc().getLocaleValue())) {
                return new EpbsOperationResult(false, ResManager.loadKDString("说明不能为空。", "ParamSetSaveOp_3", "epm-epbs-business", new Object[0]));
            }
        }

        return new EpbsOperationResult();
    }


    public EpbsOperationResult save() {
        //保存前验证
        EpbsOperationResult validator = validator();
        if (!validator.isSuccess()) {
            return validator;
        }

        //操作日志描述
        OperationTypeInfo operationTypeInfo = new OperationTypeInfo("updateparamvalue",
                new MultiLangEnumBridge("修改参数值", "ParamSetSaveOp_4", "epm-epbs-business"));
        try (TXHandle tx = TX.required()) {
            try {
                // The lookup is by number alone; the found id decides below whether this is an
                // edit, a new record or a conflict.
                DynamicObject old = QueryServiceHelper.queryOne("epbs_preset_param", "id",
                        new QFilter[]{new QFilter("number", "=", model.getNumber())});

                if (isSource) {
                    //来自参数设置的操作
                    if (model.getId() > 0 && (old == null || old.getLong("id") != model.getId())) {
                        //修改
                        return new EpbsOperationResult(false, ResManager.loadKDString("编码定义不合法，未找到对应的记录。", "ParamSetSaveOp_5", "epm-epbs-business", new Object[0]));
                    } else if (model.getId() > 0 && old.getLong("id") == model.getId()) {
                        //保存通用参数设置
                        DynamicObject update = BusinessDataServiceHelper.loadSingle("epbs_preset_param",
                                "id,name,desc,form,nodeids,defaultparams,formtype,issys,isolate,type,isshow",
                                new QFilter[]{new QFilter("number", "=", model.getNumber())});
                        // The full record is reloaded by number because queryOne fetched only the
                        // id; flags are stored as "1"/"0" strings, and formtype and type as their
                        // numbers in text.
                        update.set("name", model.getName());
                        update.set("desc", model.getDesc());
                        update.set("defaultparams", model.getParams());
                        update.set("formtype", model.getFormType() + "");
                        update.set("isshow", model.isShow());
                        update.set("issys", model.isSys() ? "1" : "0");
                        update.set("isolate", model.isIsolate() ? "1" : "0");
                        update.set("type", model.getType().getIndex() + "");
                        // An empty form keeps the stored form rather than clearing it.
                        if (StringUtils.isNotEmpty(model.getForm())) {
                            update.set("form", model.getForm());
                        }
                        // The node list is synced to the model's nodes: stored {1,2,3} with model
                        // {2,4} keeps 2, drops 1 and 3, and adds 4. An empty model list leaves the
                        // stored nodes untouched.
                        if (CollectionUtils.isNotEmpty(model.getNodes())) {
                            DynamicObjectCollection nodeids = update.getDynamicObjectCollection("nodeids");
                            nodeids.removeIf(nodeDy -> !model.getNodes().contains(nodeDy.getLong("fbasedataid_id")));
                            // Ids that survive the removal; only model ids missing from this list
                            // get new rows, so no node is added twice.
                            List<Long> oldRefTreeIds = nodeids
                                    .stream()
                                    .map(nodeDy -> nodeDy.getLong("fbasedataid_id"))
                                    .collect(Collectors.toList());
                            model.getNodes().forEach(nodeId -> {
                                if (!oldRefTreeIds.contains(nodeId)) {
                                    DynamicObject node = nodeids.addNew();
                                    node.set("fbasedataid_id", nodeId);
                                }
                            });
                        }

                        // The definition is persisted first, then updateEntryData writes the value
                        // row under the same record id, and the whole app cache is cleared because
                        // cached keys for any model may hold this number.
                        SaveServiceHelper.save(update.getDynamicObjectType(), new DynamicObject[]{update});

                        //保存值
                        updateEntryData(old);

                        //清除缓存
                        clearParamLocalCache();

                        operationTypeInfo = new OperationTypeInfo("changeParamval",
                                new MultiLangEnumBridge("变更参数", "ParamSetSaveOp_6", "epm-epbs-business"));
                    } else {
                        //保存通用参数设置
                        if (model.getId() == 0 && old != null) {
                            // Id 0 means a new definition, so an existing record under the same
                            // number is a duplicate.
                            return new EpbsOperationResult(false, ResManager.loadKDString("编码已存在,请重新定义设置。", "ParamSetSaveOp_7", "epm-epbs-business", new Object[0]));
                        }

                        //新增
                        DynamicObject dy = model.genDynamicObject();
                        // A new definition also clears the whole app cache, since earlier reads
                        // may have cached the "!" not-found marker for this number.
                        SaveServiceHelper.save(dy.getDataEntityType(), new DynamicObject[]{dy});

                        //清除缓存
                        clearParamLocalCache();

                        operationTypeInfo = new OperationTypeInfo("addParamValue",
                                new MultiLangEnumBridge("新增参数", "ParamSetSaveOp_8", "epm-epbs-business"));
                    }
                } else {
                    // 来自设置页面的操作[保存或者是重置],不做校验
                    if (null != old) {
                        //保存值
                        updateEntryData(old);
                        //清除缓存
                        if (model.isIsolate()) {
                            // An isolated value affects one model, so only that number/model key
                            // is removed; a shared value may sit under any model's key, so
                            // everything is cleared.
                            AppCacheServiceHelper.remove(ParamSettingService.getNumberAndModelKey(model.getNumber(), model.getModelId()));
                        } else {
                            clearParamLocalCache();
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(opDescs)) {
                    // The model's display number is looked up only when IDUtils accepts the id.
                    // The log names it when the id is non-zero and a number was found; otherwise
                    // it logs only the parameter number.
                    String modelNumber = IDUtils.isNotNull(model.getModelId()) ? ModelCacheHelper.getModel(model.getModelId()).getShowNumber() : null;
                    if (model.getModelId() != 0L && null != modelNumber) {
                        OperationLogUtil.writeLog("epbs_param_setlist",
                                operationTypeInfo,
                                new MultiLangEnumBridge("编码“%1$s”修改了体系编码“%2$s”的参数值。", "ParamSetSaveOp_9", "epm-epbs-business", new Object[]{model.getNumber(), modelNumber}));
                    } else {
                        OperationLogUtil.writeLog("epbs_param_setlist",
                                operationTypeInfo,
                                new MultiLangEnumBridge("编码“%1$s”修改了参数值。", "ParamSetSaveOp_10", "epm-epbs-business", new Object[]{model.getNumber()}));
                    }
                }

                // Also reached when a settings-page save finds no record for the number, in which
                // case nothing was written.
                return new EpbsOperationResult();
            } catch (Exception ex) {
                // Marks the surrounding transaction for rollback and rethrows, so the caller sees
                // the original failure; the early returns above leave before any write.
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 保存物理表数据
     * 1.编辑
     * 2.新增
     */
    private void updateEntryData(DynamicObject old) {

        // Non-isolated values are stored under model id 0: a shared parameter saved from model 42
        // writes fmodelid 0, while an isolated one writes fmodelid 42.
        long modelId = model.isIsolate() ? model.getModelId() : 0L;

        try (DataSet data = DB.queryDataSet("paramset.detail", ProjectConstant.DB_ROUTE,
                "select fid,fmodelid from t_epbs_param_set where fid=? and fmodelid=?",
                new Object[]{old.getLong("id"), modelId})) {
            // One row per record id and model id: it is updated if present, otherwise inserted
            // with a new global entry id and seq 0.
            if (data.hasNext()) {
                String sql = "update t_epbs_param_set set fparams=? ,fmodifierid=?,fmodifytime=? where fid=? and fmodelid=?";
                List<Object> params = Arrays.asList(model.getParams(),
                        RequestContext.getOrCreate().getCurrUserId(),
                        TimeServiceHelper.now(), old.getLong("id"),
                        modelId);
                DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql, params.toArray());
            } else {
                String sql = "INSERT INTO t_epbs_param_set(fid, fentryid, fseq, fmodelid, fparams,fmodifierid, fmodifytime)\n" +
                        "VALUES(?, ?, 0, ?, ?, ?, ?);";
                List<Object> params = Arrays.asList(old.getLong("id"), GlobalIdUtil.genGlobalLongId(),
                        modelId, model.getParams(),
                        RequestContext.getOrCreate().getCurrUserId(), TimeServiceHelper.now());
                DB.execute(AppDBRouteEnum.EPBS.getDbRoute(), sql, params.toArray());
            }

            //清除数据缓存，避免查询出旧数据。
            SaveServiceHelper.clearDataEntityCache("epbs_preset_param");
        }
    }

    private void clearParamLocalCache() {
        // Clears the entire application cache, not just the keys of this number.
        AppCacheServiceHelper.clear();
    }

}

/*
 * Saves a business model header and its field rows, refusing changes that existing data or
 * references forbid. beginAction validates the header and fills its defaults, such as the new id,
 * priority order and cube number. It saves the header, invalidates the model cache and reloads the
 * model, then normalizes each field row and sends changed in-use fields through checkChange.
 * saveConditionDimRef adds the domain's From and Route condition fields, rows no longer listed are
 * deleted, and the rows are saved. A linked union model is then pushed to the data-model service,
 * and an operation log entry is written once the block inside TXUtils.required returns.
 */
package kd.epm.epbs.business.model.bizmodel.action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.ModelErRefResponse;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;

import org.jetbrains.annotations.NotNull;

public abstract class BizModelModelSaveAction extends AbstractBizModelAction {
    public BizModelModelSaveAction(IFormView view, long modelId, @NotNull DynamicObject dynamicObject, DynamicObject[] dimList) {
        super(view, modelId, dynamicObject, dimList);
        // The entity key resolved here is what loadSingle in beginAction uses to read the
        // previously stored header when updating.
        setEntityKey(getModelCache().getMetaDataEntity("epbs_bizmodel"));
    }

    @Override
    protected void beforeAction() {
        super.beforeAction();
    }

    @Override
    protected void beginAction() throws IOException {

        DynamicObject[] dimList = getDimList();
        DynamicObject dynamicObject = getDynamicObjects()[0];
        long userId = RequestContext.get().getCurrUserId();
        long modelId = getModelId();
        // This cache instance is captured before anything is saved and is reused for
        // dimension-type lookups, metadata entity names and the reference check on changed fields.
        EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
        // Every step below runs inside the lambda given to TXUtils.required; a KDBizException
        // thrown at any point stops the remaining steps.
        TXUtils.required((txhandle) -> {
            long id = dynamicObject.getLong("id");
            BizModelTypeEnum bizModelType = BizModelTypeEnum.getBizModelType(dynamicObject.getString("type"));
            // An unrecognized type only exits the lambda: nothing is saved, yet the operation log
            // after the block is still written.
            if (bizModelType == null) {
                return;
            }
            boolean isRelationModel = bizModelType.isRelationModel();
            if (isRelationModel) {
                // Forcing this off means relation models never take the extended-multi branch that
                // clears priority and demands a metric field.
                dynamicObject.set("isextmulti", false);
            }
            String priorityValue = dynamicObject.getString("priority");
            String uniqueCheckValue = dynamicObject.getString("uniquecheck");
            // A relation model whose modelsource is not "1" must name at least one unique-check
            // field; a null or empty value is rejected.
            if (isRelationModel && !"1".equals(dynamicObject.getString("modelsource")) && StringUtils.isEmpty(uniqueCheckValue)) {
                throw new KDBizException(ResManager.loadKDString("唯一性校验字段至少要设置一个字段。", "RelationModelSaveAction_3", "epm-epbs-business"));
            }
            // A non-zero id means the header already exists and is being updated; zero means a new
            // model is being created.
            if (id != 0) { //更新关系模型
                DynamicObject old = BusinessDataServiceHelper.loadSingle(getEntityKey(), new QFilter("id", "=", id).toArray());
                // Dropping a unique-check field is refused only when the relational table already
                // holds rows; adding fields is always allowed here.
                if (isUniquecheckDelete(old.getString("uniquecheck"), uniqueCheckValue) && BizModelServiceHelper.hasDataInDb(modelId, id)) {
                    throw new KDBizException(ResManager.loadKDString("关系数据库中已存在数据，不允许关闭原有唯一性校验字段。",
                            "RelationModelSaveAction_1", "epm-epbs-business"));
                }
                // Priority may only be extended at its end once multi-dimensional data exists: old
                // "1,2" to new "1,2,3" passes, while "2,1" is refused.
                if (!priorityValue.startsWith(old.getString("priority")) && OlapServiceHelper.judgeExistMDData(id, modelId)) {
                    throw new KDBizException(ResManager.loadKDString("多维数据库中已存在数据，不允许修改原有数据类型优先级，可在后面添加维度。", "MultiModelSaveAction_1", "epm-epbs-business"));
                }

                // This check uses the domain of the stored header; the check after the if/else
                // repeats it against the domain now on the record, so both are covered on update.
                if(!isDomainConsolidation(old.getLong("businessdomainid_id")) && dynamicObject.getBoolean("stepconsolidate")){
                    throw new KDBizException(ResManager.loadKDString("上级业务模型未开启合并抵销，不允许开启逐级合并。", "MultiModelSaveAction_2", "epm-epbs-business"));
                }
                dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                dynamicObject.set("modifytime", TimeServiceHelper.now());
                dynamicObject.set("modifier", userId);
                dynamicObject.set("modifytime", TimeServiceHelper.now());
            } else { // 创建关系模型
                // The id is generated before the later steps because the cube number and every
                // field row's bizmodel link are built from it.
                id = GlobalIdUtil.genGlobalLongId();
                dynamicObject.set("id", id);
                dynamicObject.set("enable","2");
            }
            if(!isDomainConsolidation(dynamicObject.getLong("businessdomainid_id")) && dynamicObject.getBoolean("stepconsolidate")){
                throw new KDBizException(ResManager.loadKDString("上级业务模型未开启合并抵销，不允许开启逐级合并。", "RelationModelSaveAction_2", "epm-epbs-business"));
            }
            boolean isExtMulti = dynamicObject.getBoolean("isextmulti");
            if (isRelationModel) {
                // Relation models are always stored with storagedbtype "2", whatever the form
                // sent.
                dynamicObject.set("storagedbtype", "2");
            }
            boolean isMultiModel = bizModelType.isMuitlModel();
            // A default priority is built only for plain multi-dimensional models with no priority
            // given: account dimension ids first, then custom ones, others left out. Example: dims
            // Custom 7, Account 3, Entity 5 give "3,7".
            if (isMultiModel && !isExtMulti && priorityValue.isEmpty()) {
                List<String> dimIds = new ArrayList<>(10);
                for (DynamicObject dim : dimList) {// 科目排在前面
                    if (DimTypeEnum.Account == modelCache.getDimTypeByDimensionId(dim.getLong("dimension_id")).getDimTypeEnum()) {
                        dimIds.add(dim.getString("dimension_id"));
                    }
                }
                for (DynamicObject dim : dimList) {// 自定义维度排在科目之后
                    if (DimTypeEnum.Custom == modelCache.getDimTypeByDimensionId(dim.getLong("dimension_id")).getDimTypeEnum()) {
                        dimIds.add(dim.getString("dimension_id"));
                    }
                }
                priorityValue = String.join(",", dimIds);
                dynamicObject.set("priority", priorityValue);
            }
            if (isExtMulti) {
                // Extended multi-dimensional models keep no priority but must mark at least one
                // field as a metric.
                dynamicObject.set("priority", "");
                if (Arrays.stream(dimList).noneMatch(o -> o.getBoolean("ismetric"))) {
                    throw new KDBizException(ResManager.loadKDString("至少要设置一个度量字段。", "RelationModelSaveAction_4", "epm-epbs-business"));
                }
            }
            String cubeNumber = dynamicObject.getString("cubenumber");
            // When no cube number is set, it is derived from the trimmed number cut to 29
            // characters plus the id; number "SALES" with id 123 gives "SALES123".
            if (isMultiModel && StringUtils.isEmpty(cubeNumber)){
                // 多维数据库标识：编码截取前29位后拼接id
                cubeNumber = dynamicObject.getString("number").trim();
                cubeNumber = cubeNumber.length() > 29 ? cubeNumber.substring(0, 29) : cubeNumber;

                dynamicObject.set("cubenumber",cubeNumber + id);
            }

            // The enable state is recomputed here on both paths: "0" when a data model id is
            // present, "2" when IDUtils.isNull reports none.
            dynamicObject.set("enable", IDUtils.isNull(dynamicObject.getLong("datamodelid")) ? "2" : "0");
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            // The cache is invalidated right after the header save so the reload below sees the
            // saved header; the field rows are saved only later, so the reloaded fields are the
            // previously stored ones and act as the old state in the comparisons.
            EpbsModelCacheHelper.invalidateModelKeyById(modelId);
            // Field numbers must be unique ignoring case, so "Amt" and "amt" clash; a single row
            // needs no check.
            if (dimList.length > 1) {
                Set<String> numberSet = new HashSet<>(dimList.length);
                for (DynamicObject dim : dimList) {
                    if (!numberSet.add(dim.getString("number").toLowerCase())) {
                        throw new KDBizException(ResManager.loadKDString("维度编码重复。", "BizModelModelSaveAction_1", "epm-epbs-business"));
                    }
                }
            }
            BizModelServiceHelper.checkBizModelDim(id, getModelId(), bizModelType, dimList);
            BizModelBean bizModel = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId).getBizModelById(id); // 重新加载保存后最新的模型
            // Keys are lowercased database field names; the map is empty when no sizes are
            // available.
            Map<String, Integer> dimFieldSizeMap = getDimFieldSizeMap(modelId, id, dynamicObject.getLong("datamodelid"));
            Set<Long> ids = new HashSet<>(dimList.length);
            for (DynamicObject dimRef : dimList) {
                // Only rows created as new fields get their number validated.
                if (dimRef.getString("createtype").equals(BizModelCreateTypeEnum.NEW_FIELD.getValue())) {
                    BizModelServiceHelper.checkFieldNumber(isMultiModel, dimRef.getString("number"));
                }
                BizModelErDataTypeEnum dataTypeEnum = BizModelErDataTypeEnum.getBizModelErTypeEnum(dimRef.getString("datatye"));
                // An enum-typed field must point at an enum; enum_id 0 is rejected with the field
                // number in the message.
                if (BizModelErDataTypeEnum.ENUMTP == dataTypeEnum && dimRef.getLong("enum_id") == 0 ) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”的枚举不允许为空。", "RelationModelSaveAction_6", "epm-epbs-business"), dimRef.getString("number")));
                }

                dimRef.set("bizmodel", id);
                ids.add(dimRef.getLong("id"));
                // The multi-dimensional type comes from the row's type and metric flag and is
                // written back so later steps and the saved row agree.
                MDDimTypeEnum mdDimTypeEnum = MDDimTypeEnum.getMDDimTypeEnum(dimRef.getString("type"), dimRef.getBoolean("ismetric"));
                dimRef.set("mddimtype", mdDimTypeEnum.getType());
                // Extended fields are always stored and default to size 50 when none was given.
                if (mdDimTypeEnum == MDDimTypeEnum.EXDEND) {// 多维扩展字段统一都是存储方式
                    dimRef.set("aggoprttype", BizModelStorageTypeEnum.STORED.getValue());
                    if (dimRef.getInt("fieldsize") == 0) {
                        dimRef.set("fieldsize", 50);
                    }
                } else if (mdDimTypeEnum == MDDimTypeEnum.NORMAL) {
                    // Normal fields take their size from the data-model service when it knows the
                    // column, otherwise 100, replacing any size the form sent.
                    IBizModelDim bizModelDim = bizModel.getBizModelDim(dimRef.getString("number"));
                    if (bizModelDim != null && dimFieldSizeMap.get(bizModelDim.getDbFieldName()) != null) {
                        dimRef.set("fieldsize", dimFieldSizeMap.get(bizModelDim.getDbFieldName()));
                    }else {
                        dimRef.set("fieldsize", 100);
                    }
                }
                // Relation models: numeric, currency and ratio measures are dynamically calculated
                // while other measures are stored; normal fields are stored when newly created and
                // dynamically calculated otherwise.
                if (isRelationModel) { //关系模型按字段类型设置存储方式
                    if (mdDimTypeEnum == MDDimTypeEnum.MEASURE) {
                        if (dataTypeEnum.isNumberOrCurrency() || dataTypeEnum == BizModelErDataTypeEnum.RATIO) {
                            dimRef.set("aggoprttype", BizModelStorageTypeEnum.DYNAMIC_CALC.getValue());
                        } else {
                            dimRef.set("aggoprttype", BizModelStorageTypeEnum.STORED.getValue());
                        }
                    } else if (mdDimTypeEnum == MDDimTypeEnum.NORMAL) {
                        if (dimRef.getString("createtype").equals(BizModelCreateTypeEnum.NEW_FIELD.getValue())) {
                            dimRef.set("aggoprttype", BizModelStorageTypeEnum.STORED.getValue());
                        } else {
                            dimRef.set("aggoprttype", BizModelStorageTypeEnum.DYNAMIC_CALC.getValue());
                        }
                    }
                }

                // 数据类型 枚举， 度量，数据类型是否更改
                IBizModelDim bizModelDim = bizModel.getBizModelDim(dimRef.getString("number"));
                // New fields and disabled ones skip the change checks, because bizModel has no
                // enabled definition for them.
                if (bizModelDim != null && bizModelDim.getEnable()) {// 原先存在的维度和启用的字段才进行用的检查
                    boolean isChangeMetric = !bizModelDim.isMetric().equals(dimRef.getBoolean("ismetric"));
                    DbFieldDateTypeEnum dbFieldDateTypeEnum = dataTypeEnum.getRealDbFieldDateTypeEnum();
                    // A data-type change is a different column type, or a different logical type
                    // when the new one is enum or string, so string to enum counts even if the
                    // column type matches.
                    boolean isChangeDataType = bizModelDim.getDbFieldDateTypeEnum() != dbFieldDateTypeEnum || (bizModelDim.getDataType() != dataTypeEnum && (dataTypeEnum == BizModelErDataTypeEnum.ENUMTP || dataTypeEnum == BizModelErDataTypeEnum.STRING));
                    boolean isChangeEnum = dataTypeEnum == BizModelErDataTypeEnum.ENUMTP && !Objects.equals(bizModelDim.getEnumId(),dimRef.getLong("enum_id"));
                    // A stored size of 0 is treated as 200 and compared as text, only for VARCHAR
                    // columns; old 0 and new 100 compare "200" with "100" and count as changed.
                    int oldSize = bizModelDim.getFieldSize() == 0 ? 200 : bizModelDim.getFieldSize();
                    boolean isChangeFiledSize = dbFieldDateTypeEnum == DbFieldDateTypeEnum.VARCHAR && !String.valueOf(oldSize).equals(dimRef.getString("fieldsize"));
                    if (isChangeMetric || isChangeDataType || isChangeEnum || isChangeFiledSize) {
                        // The reference lookup runs only when some change was detected, and
                        // checkChange decides whether that change is refused.
                        ModelErRefResponse modelErRefResponse = BizModelErServiceHelper.checkHasRefCommon(bizModelDim.getId(), modelCache.getBizModelById(id));
                        checkChange(bizModelDim,modelErRefResponse,isChangeMetric,isChangeDataType,isChangeEnum);
                    }
                }
            }

            // The kept ids are the listed rows plus the condition rows, so saveConditionDimRef
            // must run before the delete or its rows would be removed.
            ids.addAll(saveConditionDimRef(modelCache, bizModel, dynamicObject.getLong("businessdomainid_id"), dimFieldSizeMap));
            DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_relationmodelentity"), new QFilter("bizmodel", "=", id).and("id", "not in", ids).toArray()); // 删除业务模型下已移除的字段

            // The listed rows are saved after the delete, and the cache is invalidated again so
            // later readers see them.
            SaveServiceHelper.save(dimList);
            EpbsModelCacheHelper.invalidateModelKeyById(modelId);
            saveUnionModelFromEmr(dynamicObject);
        });

        OperationLogUtil.writeLog(modelCache.getModel().getSrcAppNum(), getBizEntityNumber(), OperationTypeEnum.SAVE,  OperationMsgUtil.getSaveSucTipWithNumber(dynamicObject.getString("number")),getModelId());
    }

    /**
     * Refusal precedence: when the reference check flags an error and data exists, a type, enum,
     * metric or otherwise size change is refused; when no data exists, only type, metric or enum
     * changes are refused, so a size-only change passes. Without the flag, the adjustment branch
     * applies only when hasAdjustData is true; otherwise the method returns without throwing.
     */
    public void  checkChange(IBizModelDim bizModelDim,ModelErRefResponse modelErRefResponse,boolean isChangeMetric,boolean isChangeDataType,boolean isChangeEnum){

        if (modelErRefResponse.getErrorFlag()) {
            if (modelErRefResponse.getHasData()) {
                if (isChangeDataType) {
                    throw new KDBizException(String.format(ResManager.loadKDString("数据表存在数据，“%s”字段不允许修改数据类型，如确实需要修改，请联系数据库管理员清空数据后再进行操作。", "BizModelModelSaveAction_5", "epm-epbs-business"), bizModelDim.getNumber()));
                }
                if (isChangeEnum) {
                    throw new KDBizException(String.format(ResManager.loadKDString("数据表存在数据，“%s”字段不允许修改枚举，如确实需要修改，请联系数据库管理员清空数据后再进行操作。", "BizModelModelSaveAction_2", "epm-epbs-business"), bizModelDim.getNumber()));
                }
                if (isChangeMetric) {
                    throw new KDBizException(String.format(ResManager.loadKDString("数据表存在数据，“%s”字段不允许修改度量，如确实需要修改，请联系数据库管理员清空数据后再进行操作。", "BizModelModelSaveAction_3", "epm-epbs-business"), bizModelDim.getNumber()));
                }
                throw new KDBizException(String.format(ResManager.loadKDString("数据表存在数据，“%s”字段不允许修改字段长度，如确实需要修改，请联系数据库管理员清空数据后再进行操作。", "BizModelModelSaveAction_4", "epm-epbs-business"), bizModelDim.getNumber()));
            } else {
                if (isChangeDataType) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”字段已被%2$s引用，不允许修改数据类型字段。", "BizModelModelSaveAction_8", "epm-epbs-business"), bizModelDim.getNumber(),modelErRefResponse.getRefTypeName()));
                }
                if (isChangeMetric) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”字段已被%2$s引用，不允许修改度量。", "BizModelModelSaveAction_6", "epm-epbs-business"), bizModelDim.getNumber(),modelErRefResponse.getRefTypeName()));
                }
                if (isChangeEnum) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”字段已被%2$s引用，不允许修改枚举。", "BizModelModelSaveAction_7", "epm-epbs-business"), bizModelDim.getNumber(),modelErRefResponse.getRefTypeName()));
                }
            }
        } else if(hasAdjustData()){
            if (isChangeDataType) {
                throw new KDBizException(String.format(ResManager.loadKDString("存在补录调整方案或者调整单，“%s”字段不允许修改数据类型。", "BizModelModelSaveAction_9", "epm-epbs-business"), bizModelDim.getNumber()));
            }
            if (isChangeEnum) {
                throw new KDBizException(String.format(ResManager.loadKDString("存在补录调整方案或者调整单，“%s”字段不允许修改枚举。", "BizModelModelSaveAction_10", "epm-epbs-business"), bizModelDim.getNumber()));
            }
            if (isChangeMetric) {
                throw new KDBizException(String.format(ResManager.loadKDString("存在补录调整方案或者调整单，“%s”字段不允许修改度量。", "BizModelModelSaveAction_11", "epm-epbs-business"), bizModelDim.getNumber()));
            }
            throw new KDBizException(String.format(ResManager.loadKDString("存在补录调整方案或者调整单，“%s”字段不允许修改字段长度。", "BizModelModelSaveAction_12", "epm-epbs-business"), bizModelDim.getNumber()));
        }

    }

    protected Map<String, Integer> getDimFieldSizeMap(long modelId, long id, long dataModelId) {
        // The map is cached per thread under the data model id alone, so calls with the same
        // dataModelId share one result whatever modelId or id is passed.
        return (Map) ThreadCache.get("dimFieldSizeMap" + dataModelId, () -> {
            // Sizes are fetched only when a data model is linked and the business model already
            // has stored data; otherwise, or on a non-200 reply or null data, an empty map is
            // returned.
            if (dataModelId != 0 && BizModelServiceHelper.isBizModelExistDataInDb(modelId, id)) {
                Map<String, Object> params = new HashMap<>(16);
                params.put("model", dataModelId);
                params.put("cols", new ArrayList<>(16));
                EPDMDataResponse<List<Map<String, Object>>> epdmDataResponse = new DataModelMsErHelper().fields(params);
                if (epdmDataResponse.getCode() == 200 && epdmDataResponse.getData() != null) {
                    List<Map<String, Object>> _resData = epdmDataResponse.getData();
                    // Field names are lowercased to match getDbFieldName lookups; on duplicate
                    // names the first datalen wins.
                    return _resData.stream().collect(Collectors.toMap(o -> o.get("field").toString().toLowerCase(Locale.ENGLISH),
                            o -> o.get("datalen"), (v1, v2) -> v1));
                }
            }
            return new HashMap<>(16);
        });
    }

    public void saveUnionModelFromEmr(DynamicObject dynamicObject) {
        long unionModelId = dynamicObject.getLong("unionModelId");
        // Zero means no union model is linked and nothing is sent; any reply code other than 200
        // is raised with the service's message.
        if (unionModelId != 0L) {
            DataModelMsErHelper dataModelMsErHelper = new DataModelMsErHelper();
            EPDMDataResponse<Map<String, Object>> mapEPDMDataResponse = dataModelMsErHelper.saveUnionModelFromEmr(unionModelId, dynamicObject.getLong("id"));
            if (mapEPDMDataResponse.getCode() != 200) {
                throw new KDBizException(mapEPDMDataResponse.getMessage());
            }
        }
    }


    /**
     * Ensures the model has a row for each From or Route dimension of the business domain, in the
     * domain's dseq order, and returns the ids of every condition row that must survive the delete
     * in beginAction.
     */
    private Set<Long> saveConditionDimRef(EpbsModelCache modelCache, BizModelBean bizModel, long domainidId, Map<String, Integer> dimFieldSizeMap) {
        Set<Long> ids = new HashSet<>(16);
        DynamicObject[] doMainDimRefs = BusinessDataServiceHelper.load(modelCache.getMetaDataEntity("epbs_dimmodelref"),
                "dimension,aggoprttype,dimviews.view,createtype",
                new QFilter("businessdomain", "=", domainidId)
                        .and("dimension.dtypeid.type", "in", Arrays.asList(DimTypeEnum.From.getValue(), DimTypeEnum.Route.getValue())).toArray(), "dseq");
        DynamicObject[] dimRefs = BusinessDataServiceHelper.load(modelCache.getMetaDataEntity("epbs_relationmodelentity"),
                "number,dimension,dimmembers,dimmembers.view,fieldsize",
                new QFilter("bizmodel", "=", bizModel.getId()).toArray());
        // Existing rows are indexed by dimension id, but only those whose dimension type is From
        // or Route, and each such row's id is kept.
        Map<Long, DynamicObject> dimRefMap = new HashMap<>(dimRefs.length);
        for (DynamicObject dimRef : dimRefs) {
            if (dimRef.get("dimension") != null) {
                DimTypeEnum dimTypeEnum = DimTypeCacheHelper.get().getDimTypeById(dimRef.getLong("dimension.dtypeid.id")).getDimTypeEnum();
                if (DimTypeEnum.From == dimTypeEnum || DimTypeEnum.Route == dimTypeEnum) {
                    dimRefMap.put(dimRef.getLong("dimension_id"), dimRef);
                    ids.add(dimRef.getLong("id"));
                }
            }
        }

        List<DynamicObject> conditionDimRefs = new ArrayList<>(10);
        for (DynamicObject domainDimRef : doMainDimRefs) {
            DynamicObject dimRef = dimRefMap.get(domainDimRef.getLong("dimension_id"));
            // A domain condition dimension with no row yet gets a new one: a disabled, required,
            // non-metric string field of consolidation create type placed at dseq 999.
            if (dimRef == null) {
                dimRef = DynamicObjectUtils.newDynamicObject(modelCache.getMetaDataEntity("epbs_relationmodelentity"));
                long id = GlobalIdUtil.genGlobalLongId();
                ids.add(id);
                dimRef.set("id", id);
                dimRef.set("bizmodel", bizModel.getId());
                dimRef.set("dimension", domainDimRef.get("dimension"));
                dimRef.set("number", domainDimRef.getString("dimension.number"));
                dimRef.set("name", domainDimRef.getDynamicObject("dimension").get("name"));
                dimRef.set("model", modelCache.getModel().getId());
                dimRef.set("businessdomainid", domainidId);
                dimRef.set("aggoprttype", BizModelStorageTypeEnum.DYNAMIC_CALC.getValue());
                dimRef.set("ismetric", false);
                dimRef.set("datatye", BizModelErDataTypeEnum.STRING.getCode());
                dimRef.set("dseq", 999);
                dimRef.set("ismustinput", true);
                dimRef.set("mddimtype", MDDimTypeEnum.NORMAL.getType());
                dimRef.set("type", RelationTypeEnum.DIMLIB.getType());
                dimRef.set("createtype", BizModelCreateTypeEnum.CONSOLIDATION.getValue());
                conditionDimRefs.add(dimRef);
                dimRef.set("isenable",false);
            }
            // 合并条件同步多维字段长度
            IBizModelDim bizModelDim = bizModel.getBizModelDim(dimRef.getString("number"));
            // Condition fields follow the same size rule as normal fields: the data-model size
            // when known, otherwise 100.
            if (bizModelDim != null && dimFieldSizeMap.get(bizModelDim.getDbFieldName()) != null) {
                dimRef.set("fieldsize", dimFieldSizeMap.get(bizModelDim.getDbFieldName()));
            }else {
                dimRef.set("fieldsize", 100);
            }
            DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection("dimmembers");
            // The view list is rebuilt from the domain's dimension views each time, so views
            // removed on the domain also disappear here.
            dimviews.clear();
            DynamicObjectCollection dynamicObjectCollection = domainDimRef.getDynamicObjectCollection("dimviews");
            for (DynamicObject view : dynamicObjectCollection) {
                DynamicObject viewRef = dimviews.addNew();
                viewRef.set("view", view.getLong("view_id"));
                viewRef.set("view_id", view.getLong("view_id"));
            }
        }
        // New rows are saved first, then every existing row loaded for this model, including the
        // updated condition rows.
        SaveServiceHelper.save(conditionDimRefs.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(dimRefs);
        return ids;
    }


    protected boolean isDomainConsolidation(long doMainId){
        // Step consolidation is allowed only when the domain returned for this id has
        // consolidation turned on.
        return getModelCache().getBizModelDomainById(doMainId).isConsolidation();
    }

    /**
     * Returns true when any non-empty old field is missing from the new list. Example: old "a,b"
     * and new "a" give true; an empty old value gives false.
     */
    private boolean isUniquecheckDelete(String oldUniquecheck, String newUniquecheck) {
        String[] olds = oldUniquecheck.split(",");
        String[] news = newUniquecheck.split(",");
        for (String old : olds) {
            if (!old.isEmpty() && Arrays.stream(news).noneMatch(o -> o.equals(old))) {
                return true;
            }
        }
        return false;
    }


    @Override
    protected MultiLangEnumBridge getOpName() {
        return new MultiLangEnumBridge("保存", "RelationModelSaveAction_5", "epm-epbs-business");
    }

    /**
     * Always false here, so checkChange's adjustment branch is reached only through an override.
     */
    public boolean hasAdjustData() {
        return false;
    }
}

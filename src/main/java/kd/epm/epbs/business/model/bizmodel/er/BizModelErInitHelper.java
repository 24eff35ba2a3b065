/*
 * Creates or updates the data-model table behind a business model through the EPDM service and
 * records the result on the business model. initErBase chooses update or create from whether the
 * bean already carries a data-model id. Both paths end in saveEpdmDataModel, which joins table
 * info from fillTableInfo with dimension columns from getFields and fixed system columns, then
 * calls the service. When the service returns a new id, saveDb stores it with the table name, and
 * an ISC reverse step is queued on a thread pool. The other helpers derive physical column names,
 * generated table names and row metadata from the same model beans.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.manage.BaseDataDivisionService;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.model.bizmodel.fah.FahService;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.relation.model.RdComInfo;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.ErModelErrorEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.model.BizModelSourceEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;

import org.apache.commons.lang3.RandomStringUtils;

public class BizModelErInitHelper {
    private static final Log LOG = LogFactory.getLog(BizModelErInitHelper.class);

    /**
     * Generated table name format: the first slot takes the app number part and the second the
     * digit suffix built in initTabName.
     */
    private static final String TABLE_TMP = "t_%s_er_%s";
    private static final String ER_TYPE = "DataModel.Table";
    private static final String DATAMODEL_STRUCT = "DataModel.Struct";
    private static final String CREATE_COL_OTHER_TYPE = "Other";

    public static final Long TABLE_CATALOG = 8160846473567851881L;

    /**
     * Used both as the table status in fillTableInfo and as the label code for metric columns in
     * getFields, so a change affects both.
     */
    private static final String TABLE_STATUS = "2";

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BaseDataDivisionService.class);


    /**
     * Pushes the stored name and catalog of the business model to the existing data model, then
     * sends the full table definition again through saveEpdmDataModel.
     */
    private static ModelErResponse updateEpdmDataModel(DataModelMsErHelper dataModelMsErHelper, BizModelBean bizModel) {
        // Name and catalog come from the persisted epbs_bizmodel row looked up by id, not from the
        // cached bean.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizModel.getModelCache().getMetaDataEntity("epbs_bizmodel"), "name,dmcatalog_id", new QFilter("id", "=", bizModel.getId()).toArray());

        EPDMDataResponse<Map<String, Object>> mapEPDMDataResponse = dataModelMsErHelper.modifyInfo(MapInitHelper.ofMap("model", bizModel.getDataModelId(), "name", dynamicObject.get("name"), "catalog", dynamicObject.getLong("dmcatalog_id")));
        // A failed modify stops the build with the service message, and the table definition is
        // not sent.
        if (!mapEPDMDataResponse.isSuccess()) {
            throw new KDBizException(mapEPDMDataResponse.getMessage());
        }
        return saveEpdmDataModel(dataModelMsErHelper, bizModel);
    }

    /**
     * The table name in the response is set only when a new data-model id was written back. A
     * successful update comes back with neither a table name nor an error, while a non-200 answer
     * or a failed write-back sets the table-creation error.
     */
    private static ModelErResponse saveEpdmDataModel(DataModelMsErHelper dataModelMsErHelper, BizModelBean bizModel) {
        ModelErResponse modelErResponse = new ModelErResponse();
        // 新建时生成表名编号 (tbName);
        String tbName = bizModel.getCube();
        // An empty cube means no table name exists yet, so one is generated; a stored cube is
        // reused so an update addresses the same table.
        if (StringUtils.isEmpty(tbName)) {
            tbName = initTabName(bizModel.getModelCache().getModel().getSrcAppNum());
        }

        Map<String, Object> tableInfos = new HashMap<>(16);
        fillTableInfo(tableInfos, tbName, bizModel.getModelCache().getModel().getSrcAppNum().toLowerCase(Locale.ENGLISH), bizModel);

        List<Map<String, Object>> details = getFields(bizModel);

        //区分关联模型 和 外置多事务表 和 普通表。
        if (bizModel.isRelationModel()) {
            // Relation models get the ID column, EDAH-sourced ones five more columns, and every
            // relation model the system columns from initTlCols, all after the dimension columns.
            details.add(ErTableColEnum.ID.toMap());
            if (bizModel.getModelSource() == BizModelSourceEnum.EDAH) {
                details.add(ErTableColEnum.FTRANSDIRECTION.toMap());
                details.add(ErTableColEnum.FBOOKEDDATE.toMap());
                details.add(ErTableColEnum.FRULEVERSION.toMap());
                details.add(ErTableColEnum.FCDCTASKID.toMap());
                details.add(ErTableColEnum.FDELETED_FLAG_CK.toMap());
            }
            initTlCols(details);
        } else if (bizModel.isMultiAndNotExtModel()) {
            details.add(ErTableColEnum.FMONEY.toMap());
        }
        tableInfos.put("details", details);
        EPDMDataResponse<Map<String, Object>> epdmDataResponse = dataModelMsErHelper.save(tableInfos);
        // For any code other than 200, nothing is written back and the table-creation error is returned.
        if (epdmDataResponse.getCode() == 200) {
            // 回写表名编号
            if (bizModel.getDataModelId() == 0 && epdmDataResponse.getData() != null) {
                Long dataModelId = ((Long) epdmDataResponse.getData().get("id"));
                doSaveToResponse(bizModel.getId(), dataModelId, bizModel.getModelCache(), tbName, modelErResponse);
                // 异步执行isc反向
                asyncIscReverse(dataModelId);
            } else {
                asyncIscReverse(bizModel.getDataModelId());
            }
        } else {
            modelErResponse.setErrorMsg(ErModelErrorEnum.CREATE_TB_ERROR.getDesc());
        }
        return modelErResponse;
    }


    /**
     * 基础信息填充，发起建模 建表
     *
     * @param bizModelId
     * @return ModelErResponse 新生成数据集编号/生成表名
     */

    public static ModelErResponse initErBase(long bizModelId, long modelId) {
        //重新使用缓存模型
        BizModelBean bizModel = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId).getBizModelById(bizModelId);

        //创建数据集
        DataModelMsErHelper dataModelMsErHelper = new DataModelMsErHelper();
        // Assigned by exactly one branch: an existing data-model id means the table was built
        // before and is updated, otherwise it is created.
        ModelErResponse modelErResponse;
        // 检查数据集是否存在。
        if (IDUtils.isNotNull(bizModel.getDataModelId())) {
            // 对已发起建模 等名称修改的业务模型 对应的数据集也进行修改。
            modelErResponse = updateEpdmDataModel(dataModelMsErHelper, bizModel);
        } else {
            modelErResponse = saveEpdmDataModel(dataModelMsErHelper, bizModel);
        }

        // The model's cache key is invalidated before the business model is fetched again for FAH
        // enablement, so that fetch does not reuse the entry read at the start. It is invalidated
        // again afterwards.
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        //fah 启用判断 发起建模-ER建模
        FahService.getInstance().enableBizModelToFah(EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId).getBizModelById(bizModelId));
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        return modelErResponse;
    }

    /**
     * Submits doIscReverse to the common pool, so the build returns without waiting and a reverse
     * failure never reaches its caller.
     */
    private static void asyncIscReverse(Long datamodelid) {
        EpbsThreadPools.commonExecute(() -> doIscReverse(datamodelid));
    }

    /**
     * Errors are only logged, whether the service reports no success or an exception is thrown, so
     * nothing propagates out of the pool task.
     */
    public static void doIscReverse(Long datamodelid) {
        HashMap<String, Object> params = new HashMap<>(16);
        try {
            DataModelMsErHelper dataModelMsErHelper = new DataModelMsErHelper();
            params = dataModelMsErHelper.getIscReverseParam(datamodelid, "");
            LOG.info("[iscReverse-in]" + JSON.toJSONString(params));
            EPDMDataResponse<Map<String, Object>> iscReverseResponse = dataModelMsErHelper.iscReverse(params);
            LOG.info("[iscReverse-out]" + JSON.toJSONString(iscReverseResponse));

            if (!iscReverseResponse.isSuccess()) {
                LOG.info("[iscReverse-ERROR] is not Success! " + JSON.toJSONString(iscReverseResponse));
            }
        } catch (Exception e) {
            LOG.info("[iscReverse-ERROR] Exception! " + JSON.toJSONString(params) + "[ex]" + e);
        }
    }


    /**
     * Copies the outcome of saveDb into the caller's response. A blank table name becomes the
     * table-creation error; otherwise the table name and refresh columns are taken over.
     */
    private static void doSaveToResponse(long bizmodelId, Long datamodelid, EpbsModelCache modelCache, String tbName, ModelErResponse modelErResponse) {
        // 建模完成后 保存 更新 业务模型信息（cubenumber、datamodelid）
        ModelErResponse response = saveDb(bizmodelId, modelCache, tbName, datamodelid);
        if (kd.epm.epbs.common.util.StringUtils.isBlank(response.getTableName())) {
            modelErResponse.setErrorMsg(ErModelErrorEnum.CREATE_TB_ERROR.getDesc());
        } else {
            modelErResponse.setTableName(response.getTableName());
            modelErResponse.setRefreshCols(response.getRefreshCols());
        }
    }

    public static String convertFieldName(String number) {
        return convertFieldName(number, null);
    }

    /**
     * 转换关系表列名
     */

    public static String convertFieldName(String number, RdComInfo rdComInfo) {
        // Null or empty numbers are returned unchanged and no mapping is recorded.
        if (kd.epm.epbs.common.util.StringUtils.isEmpty(number)) {
            return number;
        }
        // Example: number Account becomes faccount. Locale.ROOT keeps the lowercasing independent
        // of the server's default locale.
        String field = "f" + number.toLowerCase(Locale.ROOT);
        if (null != rdComInfo && rdComInfo.getFieldMapping() != null) {
            // Keyed by the original number, so converting the same number again just overwrites
            // the entry with the same column name.
            rdComInfo.getFieldMapping().put(number, field);
        }
        return field;
    }


    /**
     * Builds one column map per dimension, in collection order, for the service's details list. It
     * also decides index membership: domain dimensions other than From and Route form index D, and
     * other unique dimensions form index U, each capped by a running field-size total of 600.
     */
    private static List<Map<String, Object>> getFields(BizModelBean bizModelBean) {
        Collection<IBizModelDim> bizModelDimCollection = bizModelBean.getBizModelDimCollection();
        List<Map<String, Object>> fields = new ArrayList<>(bizModelDimCollection.size());

        //索引序号--字段长度 >600,则不加索引;
        int i = 1;
        int j = 1;
        int dTotal = 0;
        int uTotal = 0;

        for (IBizModelDim bizModelDim : bizModelDimCollection) {
            Map<String, Object> detail = new HashMap<>(16);
            detail.put("field", bizModelDim.getDbFieldName());
            detail.put("content", bizModelDim.getName());
            DbFieldDateTypeEnum dbFieldDateTypeEnum = bizModelDim.getDbFieldDateTypeEnum();
            detail.put("datatype", dbFieldDateTypeEnum.getNumber());
            if (DbFieldDateTypeEnum.VARCHAR == dbFieldDateTypeEnum) {
                int fieldSize = bizModelDim.getFieldSize();
                detail.put("datalen", fieldSize);
            }
            // Metrics get label code 2, the same constant as the table status; every other
            // dimension gets code 1. Both are translated by DataModelHelper.
            if (bizModelDim.isMetric()) {
                detail.put("label", DataModelHelper.transLabelValueByApi(TABLE_STATUS));
            } else {
                detail.put("label", DataModelHelper.transLabelValueByApi("1"));
            }
            detail.put("required", bizModelDim.getMustInput());
            detail.put("isprimary", "N");
            detail.put("type", CREATE_COL_OTHER_TYPE);
            detail.put("remark", bizModelDim.getNameString());
            //成员域有默认成员时填默认值。
            if (bizModelDim.isFromDomain()) {
                MemberBean defaultMember = bizModelDim.getDefaultMember();
                if (defaultMember != null) {
                    detail.put("defvalue", defaultMember.getNumber());
                }
            }

            //存储类型
            detail.put("storagetype", bizModelDim.getBizModelStorageType().getValue());

            //唯一性
            List<String> uniquecheckList = bizModelBean.getUniquecheckList();
            // Uniqueness is matched by the dimension id, as a string, against the model's
            // unique-check list; index is reused below to decide the U index.
            int index = uniquecheckList.indexOf(bizModelDim.getId().toString());
            if (index >= 0) {
                detail.put("isunique", true);
            } else {
                detail.put("isunique", false);
            }

            DimTypeEnum dimType = bizModelDim.getDimType();
            if (bizModelDim.isFromDomain() && dimType != DimTypeEnum.From && dimType != DimTypeEnum.Route) {
                // The total grows even for columns that no longer fit, so once 600 is passed every
                // later D column stays unindexed. Example: sizes 200, 300, 200, 50 give totals
                // 200, 500, 700, 750, so only the first two get idxord 1 and 2.
                dTotal += bizModelDim.getFieldSize();
                if (dTotal <= 600) {
                    detail.put("idxname", "D");
                    detail.put("idxord", i++);
                }
            } else {
                // A unique dimension reaches the U index only when it is not a D candidate; a
                // unique domain dimension outside From and Route is indexed under D or not at all.
                if (index >= 0) {
                    uTotal += bizModelDim.getFieldSize();
                    if (uTotal <= 600) {
                        detail.put("idxname", "U");
                        detail.put("idxord", j++);
                    }
                }
            }
            fields.add(detail);
        }

        return fields;
    }


    /**
     * Fills the table-level entries of the save request and throws before anything is sent when
     * the business model has no data-model catalog.
     */
    private static void fillTableInfo(Map<String, Object> tableInfos, String tbName, String appNum, BizModelBean bizModelBean) {
        tableInfos.put("number", tbName);  // 同物理表名
        tableInfos.put("name", bizModelBean.getNameString());
        tableInfos.put("table", tbName);  //物理表名
        //数据模型-业务模型id
        tableInfos.put("bizext", bizModelBean.getModelCache().getModel().getId() + "," + bizModelBean.getBizModelDomainId() + "," + bizModelBean.getId());
        if (bizModelBean.isRelationModel()) {
            tableInfos.put("type", ER_TYPE);
        } else {
            tableInfos.put("type", DATAMODEL_STRUCT);
        }
        Long dmCatalogId = bizModelBean.getDmCatalogId();
        if (IDUtils.isNotNull(dmCatalogId)) {
            tableInfos.put("catalog", String.valueOf(dmCatalogId));
            tableInfos.put("biz", appNum);
            BizModelDomainBean domainBean = bizModelBean.getDomainBean();
            ModelBean model = bizModelBean.getModelCache().getModel();
            String remark = String.format(ResManager.loadKDString("体系：%1$s（%2$s）；业务模型：%3$s（%4$s）；模型：%5$s（%6$s）。", "BizModelErInitHelper_1", "epm-epbs-business", new Object[0]),
                    model.getNameString(), model.getShowNumber(), domainBean.getNameString(), domainBean.getNumber(), bizModelBean.getNameString(), bizModelBean.getNumber());
            tableInfos.put("remark", remark);
            tableInfos.put("appid", appNum);
            tableInfos.put("expire", Integer.MAX_VALUE);
            tableInfos.put("security", 0);
            tableInfos.put("version", "V01");
            tableInfos.put("status", TABLE_STATUS);
        } else {
            throw new KDBizException(ResManager.loadKDString("所属模型集不能为空。", "BizModelErInitHelper_7", "epm-epbs-business", new Object[0]));
        }
    }

    /**
     * @param appNum 上层应用id
     * @return 新表名 编号
     */
    public static String initTabName(String appNum) {
        // Example: app number abcd with a 13-digit millisecond value gives t_abc_er_ followed by
        // the last 10 time digits and 3 random digits.
        int appLen = appNum.length();
        String timeStr = String.valueOf(System.currentTimeMillis());
        String randomNum = RandomStringUtils.randomNumeric(3);
        String tbName;

        // Longer app numbers are cut to three characters and lose three leading time digits.
        // Shorter ones keep all their characters and drop as many leading digits as they have, so
        // app number ab yields an 11-digit time part plus 3 random digits.
        if (appLen > 3) {
            tbName = String.format(TABLE_TMP, appNum.substring(0, 3), timeStr.substring(3) + randomNum);
        } else {
            tbName = String.format(TABLE_TMP, appNum, timeStr.substring(appLen) + randomNum);
        }
        return tbName;
    }

    private static void initTlCols(List<Map<String, Object>> details) {
        details.add(ErTableColEnum.CREATOR.toMap());
        details.add(ErTableColEnum.CREATETIME.toMap());

        details.add(ErTableColEnum.MODIFIER.toMap());
        details.add(ErTableColEnum.MODIFYTIME.toMap());

        details.add(ErTableColEnum.SOURCETYPE.toMap());
        details.add(ErTableColEnum.SOURCESYSTEM.toMap());
        details.add(ErTableColEnum.COLLECTTASK.toMap());
        details.add(ErTableColEnum.BATCHNO.toMap());
        details.add(ErTableColEnum.COLLECTTIME.toMap());
    }

    /**
     * Writes cubenumber and datamodelid to the stored business model and signals success only
     * through the table name. The name is set to tbName after a successful save and left empty
     * when the row is missing or the save throws; the exception is swallowed.
     */
    private static ModelErResponse saveDb(long bizmodelId, EpbsModelCache modelCache, String tbName, Long datamodelid) {
        ModelErResponse modelErResponse = new ModelErResponse();

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizmodelId, modelCache.getMetaDataEntity("epbs_bizmodel"));
        if (dynamicObject != null) {
            dynamicObject.set("cubenumber", tbName);
            dynamicObject.set("datamodelid", datamodelid);
            try {
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                modelErResponse.setTableName(tbName);
            } catch (Exception e) {
                modelErResponse.setTableName("");
            }
        } else {
            modelErResponse.setTableName("");
        }
        return modelErResponse;
    }

    /**
     * Builds row metadata from the dimensions in collection order, naming each column by
     * convertFieldName on the dimension number. External multi models get pkIdNum appended last as
     * a Long column.
     */
    public static RowMeta createRowMeta(BizModelBean bizModelBean, String pkIdNum) {
        List<Field> fields = new ArrayList<>(16);
        //区分普通外置表 and 外置多事务表
        final boolean useMultiCube = bizModelBean.isExtMultiModel();

        bizModelBean.getBizModelDimCollection().forEach(dim -> {
            DataType dataType;
            switch (dim.getDataType()) {
                case NUMBER:
                case CURRENCY:
                    dataType = DataType.BigDecimalType;
                    break;
                case DATETIME:
                    dataType = DataType.TimestampType;
                    break;
                default:
                    dataType = DataType.StringType;
                    break;
            }
            // The third Field argument is the external-multi flag for every dimension column,
            // while the appended key column always gets false.
            fields.add(new Field(convertFieldName(dim.getNumber()), dataType, useMultiCube));
        });

        // 外置多事务表追加主键字段
        if (bizModelBean.isExtMultiModel()) {
            fields.add(new Field(pkIdNum, DataType.LongType, false));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }
}

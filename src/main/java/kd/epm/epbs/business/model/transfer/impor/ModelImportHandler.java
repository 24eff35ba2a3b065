/*
 * Imports a model from a zip archive into the target model held by the import context. The archive
 * is unzipped into a temp folder. The file contents are checked against a hash list in code.dts. A
 * first pass over the export actions from the subclass's export context calls mappingId for each
 * entity file. A second pass calls doAction on those files and reports progress, and then business
 * models are enabled and their data is loaded. When a NEW import fails, every record whose new id
 * is in the old-to-new id map is deleted. The temp folder is removed in every case.
 */
package kd.epm.epbs.business.model.transfer.impor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.enums.ModelImportTypeEnum;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.export.action.ModelExportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.BizDataImportAction;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.ImportUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ZipFileUtil;

import org.apache.commons.io.FileUtils;

/**
 * 迁移导入处理类
 *
 * */
public abstract class ModelImportHandler<T extends ModelImportContext> {

    public static final Log log = LogFactory.getLog(ModelExportHandler.class);
    /**
     * Context shared by all steps. It supplies the target model id, the import type checked during
     * rollback, the old-to-new id map that rollback deletes from, and the set of business models
     * to enable.
     */
    private final T importContext;

    public ModelImportHandler(T importContext) {
        this.importContext = importContext;
    }

    public ModelImportContext getImportContext() {
        return importContext;
    }

    /**
     * Builds a new service bound to the target model id on each call.
     */
    protected BizModelService getBizModelService() {
        return new BizModelService(importContext.getModelId());
    }


    /**
     * 使能业务模型（包括数据）
     */
    protected void enableBizModel(Map<String, File> map) {
        // Invalidates the cached model before loading and again after enabling, so the cache read
        // for business model numbers reflects the enable step.
        EpbsModelCacheHelper.invalidateModelKeyById(importContext.getModelId());
        Set<Long> enableBizModelIdSet = importContext.getEnableBizModelIdSet();
        if (!enableBizModelIdSet.isEmpty()) {
            DynamicObject[] tempObjs = BusinessDataServiceHelper.load(
                    importContext.getModelCache().getMetaDataEntity("epbs_bizmodel"),
                    "enable,type,id",
                    new QFilter("id", "in", enableBizModelIdSet).toArray());
            // Ids that appear as keys in the returned map are skipped below, so only the remaining
            // business models get their data imported.
            Map<Long, String> resultMap = getBizModelService().batchEnable(true, tempObjs);
            EpbsModelCacheHelper.invalidateModelKeyById(importContext.getModelId());
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(importContext.getModelId());
            for (Long bizModelId : enableBizModelIdSet) {
                if (!resultMap.containsKey(bizModelId)) {
                    File file = map.get(String.format("data@%1$s.txt",
                            modelCache.getBizModelById(bizModelId).getNumber()));
                    if (file != null) {
                        BizDataImportAction bizDataImportAction
                                = new BizDataImportAction(importContext, bizModelId, file);
                        bizDataImportAction.doAction();
                    }
                }
            }
        }
    }

    protected abstract ModelExportContext getModelExportContext(long modelId);

    /**
     * 执行导入
     */
    public void execute(File zipFile, Consumer<Integer> p) {
        long modelId = importContext.getModelId();
        // Named by target model id, for example model 1001 gives model_transfer_unzip_1001 under
        // the system temp directory.
        File unzipDir = new File(FileUtils.getTempDirectory(), String.format("model_transfer_unzip_%s", modelId));
        try {
            ZipFileUtil.unzip(zipFile.getCanonicalPath(), unzipDir.getCanonicalPath());
            File[] olapDataFile = unzipDir.listFiles();
            // listFiles returns null when the path is not a readable directory, for example when
            // unzip produced nothing.
            if (olapDataFile == null) {
                throw new KDBizException(ResManager.loadKDString("解析导入文件失败，请检查文件是否正确。", "ModelImportHandler_6", "epm-epbs-business"));
            }
            // Keyed by bare file name. If two files share a name, the later one wins.
            Map<String, File> fileMap = Arrays.stream(olapDataFile)
                    .collect(Collectors.toMap(File::getName, o -> o, (o1, o2) -> o2));
            // code.dts holds the list of hash codes written at export. A null parse result aborts
            // the import.
            List<Integer> hashCodeList = (List<Integer>) JSONUtils.parse(getFileString(fileMap.get("code.dts")), List.class);
            if (hashCodeList == null) {
                throw new KDBizException(ResManager.loadKDString("导入体系文件中未找到MD5信息。", "ModelImportHandler_1", "epm-epbs-business"));
            }
            Set<Integer> hashCodeSet = new HashSet<>(hashCodeList);
            // Rebuilt from the actual file contents and compared with the expected set once the
            // first pass ends.
            Set<Integer> _hashCodeSet = new HashSet<>(hashCodeSet.size());
            final String modelString = getFileString(fileMap.get("model.dts"));
            if (StringUtils.isEmpty(modelString)) {
                throw new KDBizException(ResManager.loadKDString("导入体系文件中未找到体系信息。", "ModelImportHandler_2", "epm-epbs-business"));
            }
            // Each hash is the String hashCode of the content with "ModelTransfer" appended. The
            // model.dts file takes part in this check too.
            _hashCodeSet.add((modelString + "ModelTransfer").hashCode());
            // The model.dts content must be the numeric id of the source model. Non-numeric
            // content throws, and the catch block handles it.
            importContext.setOldModeId(Long.parseLong(modelString));
            ModelExportContext exportContext = getModelExportContext(modelId);
            List<BaseExportAction> exportActionList = exportContext.getExportActionList();
            for (BaseExportAction exportAction : exportActionList) {
                String entityKey = exportAction.getEntityKey();
                for (File file : getFiles(fileMap, entityKey)) {
                    String fileString = getFileString(file);
                    if (fileString != null) {
                        _hashCodeSet.add((fileString + "ModelTransfer").hashCode());
                        // Files of the model export action are hashed but get no id mapping.
                        if(exportAction instanceof ModelExportAction){
                            continue;
                        }
                        // The first pass only calls mappingId. It runs for every entity file
                        // before any doAction in the second pass, so mappings from all entities
                        // exist before saving starts.
                        exportAction.getImportAction(
                                importContext,
                                toDynamicObjectList(fileString, entityKey)
                        ).mappingId();
                    }
                }
            }
            p.accept(20);
            // Set equality fails on a missing file, on altered content, or on an extra hashed
            // file. Duplicate hashes collapse in both sets.
            if (!hashCodeSet.equals(_hashCodeSet)) {
                throw new KDBizException(ResManager.loadKDString("导入文件不全，请勿删除导入文件的数据。", "ModelImportHandler_3", "epm-epbs-business"));
            }
            int size = exportActionList.size();
            for (int i = 0; i < exportActionList.size(); i++) {
                BaseExportAction exportAction = exportActionList.get(i);
                String entityKey = exportAction.getEntityKey();
                for (File file : getFiles(fileMap, entityKey)) {
                    DynamicObject[] dynamicObjects = toDynamicObjectList(getFileString(file), entityKey);
                    // A missing, empty or unparsable file yields a zero-length array and is
                    // skipped.
                    if (dynamicObjects.length != 0) {
                        BaseImportAction importAction = exportAction.getImportAction(importContext, dynamicObjects);
                        EpbsOperationResult epbsOperationResult = importAction.doAction();
                        if (!epbsOperationResult.isSuccess()) {
                            try {
                                // The failure is rethrown with the base data display name
                                // prepended, so the message names the entity that failed.
                                epbsOperationResult.throwOperationResult();
                            } catch (KDBizException e) {
                                throw new KDBizException(String.format(ResManager.loadKDString("导入基础资料“%1$s”失败：%2$s。", "ModelImportHandler_5", "epm-epbs-business"),
                                        importAction.getBaseDataDisplayName(), e.getMessage()));
                            }
                        }
                    }
                }
                // Integer progress runs from 20 up to just under 60. For example, with size 8 and
                // i = 3 it reports 20 + 120 / 8 = 35.
                p.accept(20 + (i * 40 / size));
            }
            // Runs only after every entity file was saved without error.
            enableBizModel(fileMap);
        } catch (Exception e) {
            // Only a NEW import is rolled back. An UPDATE import keeps whatever was already saved.
            if (importContext.getImportType() == ModelImportTypeEnum.NEW) {
                try {
                    Map<String, Map<Long, Long>> oldNewIdMap = importContext.getOldNewIdMap();
                    for (Map.Entry<String, Map<Long, Long>> entry : oldNewIdMap.entrySet()) {
                        if (entry.getValue() == null) {
                            continue;
                        }
                        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entry.getKey());
                        // Deletes the new ids of each entity in batches of 50000. Entries with a
                        // null id map are skipped.
                        BatchProcessHelper.batchConsume(new ArrayList<>(entry.getValue().values()),
                                50000, k -> DeleteServiceHelper.delete(dataEntityType, k.toArray(new Long[0])));
                    }
                } catch (Exception rollbackEx) {
                    // A rollback failure is only logged. The original error is still thrown below.
                    log.error("model import rollback error:", rollbackEx);
                }
            }
            log.error("model import error:" + e);
            // Rethrown as a business exception carrying only the original message.
            throw new KDBizException(e.getMessage());
        } finally {
            try {
                // The temp folder is always removed, and a failed delete is ignored.
                FileUtils.deleteDirectory(unzipDir);
            } catch (IOException ignored) {
            }

        }
    }

    /**
     * Matches files whose name up to the last "$p" equals the entity key, for example abc$p0 and
     * abc$p1 both match key abc. The check index > 0 excludes names that start with "$p".
     */
    private List<File> getFiles(Map<String, File> fileMap, String entityKey) {
        List<File> list = new ArrayList<>(10);
        for (Map.Entry<String, File> fileEntry : fileMap.entrySet()) {
            String fileName = fileEntry.getKey();
            int index = fileName.lastIndexOf("$p");
            if (index > 0 && entityKey.equals(fileName.substring(0, index))) {
                list.add(fileEntry.getValue());
            }
        }
        return list;
    }

    /**
     * Returns null for a null file, so an absent archive entry flows on as null content.
     */
    private String getFileString(File file) throws IOException {
        if (file != null) {
            return ImportUtil.readFile(Files.newInputStream(file.toPath()));
        }
        return null;
    }

    /**
     * The data is a JSON list of serialized strings, one per object of entityKey. Each string is
     * deserialized, and its multilanguage rows are then tidied. A null input or a null parse
     * result gives an empty array.
     */
    private DynamicObject[] toDynamicObjectList(String data, String entityKey) {
        if (data != null) {
            List<String> dataList = (List<String>) JSONUtils.parse(data, List.class);
            if (dataList != null) {
                DynamicObject[] dynamicObjects = new DynamicObject[dataList.size()];
                for (int i = 0; i < dataList.size(); i++) {
                    String str = dataList.get(i);
                    DynamicObject importObj = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(entityKey, dataList.get(i));
                    if (importObj.getDynamicObjectType().getProperty("multilanguagetext") != null) {
                        Object multiLang = importObj.get("multilanguagetext");
                        if (multiLang instanceof LocaleDynamicObjectCollection) {
                            LocaleDynamicObjectCollection localeColl = (LocaleDynamicObjectCollection) multiLang;
                            Set<String> langSet = new HashSet<>(16);
                            // Removes a row only when its pkid is empty and it is the first row
                            // seen with its localeid. For example, two zh_CN rows with empty pkid
                            // lose the first and keep the second.
                            localeColl.removeIf(l -> {
                                boolean add = langSet.add(l.getString("localeid"));
                                return kd.bos.util.StringUtils.isEmpty(l.getString("pkid")) && add;
                            });
                            // Errors while filling text are swallowed, and the object is stored as
                            // deserialized.
                            try {
                                Map<String, Map<String, Object>> localeMap = null;
                                for (DynamicObject localeDy : localeColl) {
                                    for (IDataEntityProperty property : localeDy.getDynamicObjectType().getProperties()) {
                                        if (property instanceof TextProp) {
                                            // Only text properties left empty after
                                            // deserialization are refilled, using the raw JSON row
                                            // with the same localeid.
                                            if (StringUtils.isEmpty(localeDy.getString(property.getName()))) {
                                                if (localeMap == null) {
                                                    // The raw JSON is parsed lazily, at most once per
                                                    // object, and only when an empty text property is
                                                    // found.
                                                    Map<String, Object> dataMap = (Map<String, Object>) JSONUtils.parse(str, Map.class);
                                                    if (dataMap != null) {
                                                        List<Map<String, Object>> list = (List<Map<String, Object>>) dataMap.get("multilanguagetext");
                                                        if (list != null) {
                                                            // If the raw rows repeat a localeid, the first row
                                                            // wins.
                                                            localeMap = list.stream().collect(Collectors.toMap(o ->
                                                                    (String) o.get("localeid"), o -> o, (o1, o2) -> o1));
                                                        }
                                                    }
                                                }
                                                if (localeMap != null) {
                                                    Map<String, Object> map = localeMap.get(localeDy.getString("localeid"));
                                                    if (map != null)
                                                        localeDy.set(property.getName(), map.get(property.getName()));
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    dynamicObjects[i] = importObj;
                }
                return dynamicObjects;
            }
        }
        return new DynamicObject[0];
    }


}

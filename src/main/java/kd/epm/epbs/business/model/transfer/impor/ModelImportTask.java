/*
 * Scheduled task that imports a model. It deserializes the target model record and locks on its
 * show number plus the account id. If the id is 0 it creates the record as a NEW import, and
 * otherwise it does an UPDATE. The archive is downloaded from a given file url, or produced by
 * exporting a source model through the subclass's export handler. The subclass's import handler
 * then runs on it. Progress goes to the task framework, and a failure is reported as custom data
 * under "result" rather than thrown.
 */
package kd.epm.epbs.business.model.transfer.impor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.enums.ModelImportTypeEnum;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ImportUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.io.FileUtils;

public abstract class ModelImportTask<ExportContext extends ModelExportContext, ImportContext extends ModelImportContext> extends AbstractTask {

    public static final Log log = LogFactory.getLog(ModelImportTask.class);


    //获取导出handler
    protected abstract ModelExportHandler<ExportContext> getModelExportHandler(Long srcModelId);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> data = new HashMap<>(16);
        feedbackProgress(0, ResManager.loadKDString("正在执行任务", "ModelImportTask_1", "epm-epbs-business"), null);
        try {
            // The "dynamicObject" entry is a serialized target model record.
            DynamicObject dynamicObject = (DynamicObject) ObjectSerialUtil.deSerializedBytes((String) map.get("dynamicObject"));
            // The lock key combines the show number and the account id, so two imports of the same
            // number in one account cannot overlap.
            try (DLock lock = DLock.create("importModel_&" + dynamicObject.getString("shownumber") + requestContext.getAccountId()).fastMode()) {
                // If the lock is not obtained within the wait of 1000, the task fails with a
                // duplicate-task message.
                if (!lock.tryLock(1000)) {
                    throw new KDBizException(ResManager.loadKDString("同编码导入任务重复，请稍后再试。", "ModelTransferFormPlugin_3", "epm-epbs-formplugin"));
                }
                try {
                    Long tarModelId = dynamicObject.getLong("id");
                    ModelImportTypeEnum importType = ModelImportTypeEnum.UPDATE;
                    // An id of 0 marks a new model. A global id is generated and the record is
                    // saved before importing, so the handler targets an existing model.
                    if (tarModelId == 0L) {
                        tarModelId = GlobalIdUtil.genGlobalLongId();
                        importType = ModelImportTypeEnum.NEW;
                        dynamicObject.set("id", tarModelId);
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }
                    feedbackProgress(10);
                    File file;
                    try {
                        //模型下载/导出
                        if (map.get("filename") != null && map.get("fileurl") != null) {
                            // 已经有文件了
                            file = downloadFile((String) map.get("filename"), (String) map.get("fileurl"));
                        } else {
                            // 自己导出一个文件
                            ModelExportHandler<? extends ModelExportContext> modelExportHandler = getModelExportHandler((Long) map.get("srcmodelid"));
                            ModelExportContext exportContext = modelExportHandler.getExportContext();
                            exportContext.setExportReport((Boolean) map.get("isexportreport"));
                            exportContext.setExportAdjust((Boolean) map.get("isexportadjust"));
                            exportContext.setExportCubeData((Boolean) map.get("isexportdbdata"));
                            exportContext.setDomainIds((Set<Long>) ObjectSerialUtil.deSerializedBytes((String) map.get("bizDomainIds")));
                            String url = modelExportHandler.execute();

                            String[] split = url.split("-");
                            // Derives the local name from the export url. For "x/y-model.zip" it
                            // takes "model.zip". A url without "-", such as "x/y", becomes
                            // "x/y.zip" and then "x_y.zip" after slashes are replaced.
                            String fileName = split.length > 1 ? split[1] : split[0] + ".zip";
                            file = downloadFile(fileName.replace("/", "_"), UrlService.getDomainContextUrl() + url);
                        }
                        feedbackProgress(40);
                        try {
                            ModelImportHandler<ImportContext> modelImportHandler = getModelImportHandler(tarModelId);
                            modelImportHandler.getImportContext().setImportType(importType);
                            // The handler's progress values are passed through unchanged.
                            modelImportHandler.execute(file, p -> feedbackProgress((Integer) p));
                        } catch (Throwable e) {
                            throw new KDBizException(e.getMessage());
                        } finally {
                            // The downloaded zip is deleted whether or not the import succeeded.
                            FileUtils.forceDelete(file);
                        }
                        feedbackProgress(100);
                    } catch (Throwable e) {
                        // For a NEW import, the model record saved above is deleted. The handler
                        // itself removes the child records it created.
                        if (ModelImportTypeEnum.NEW == importType) {
                            DeleteServiceHelper.delete("epbs_model", new QFilter[]{new QFilter("id", "=", tarModelId)});
                        }
                        throw new KDBizException(e.getMessage());
                    }
                    // Runs only after a successful import, while the lock is still held.
                    finishModelImport(tarModelId);
                } finally {
                    lock.unlock();
                }
            }
        } catch (Throwable e) {
            // The failure message is not rethrown. It goes back as custom data under "result", and
            // the task still ends at progress 100.
            data.put("result", String.format(ResManager.loadKDString("导入失败：%s", "ModelImportTask_2", "epm-epbs-business"), e.getMessage()));
            feedbackCustomdata(data);
            log.error("model import error1:" + e);
        } finally {
            feedbackProgress(100);
        }
    }

    protected abstract ModelImportHandler<ImportContext> getModelImportHandler(Long modelId);


    @Override
    protected void feedbackProgress(int progress) {
        super.feedbackProgress(progress);
    }

    /**
     * Saves the default domain and creates the model admin from the reloaded record, then drops
     * the cached model so later reads see the finished import.
     */
    protected void finishModelImport(Long tarModelId) {
        BizModelServiceHelper.saveDefaultDomain(tarModelId);
        DynamicObject savedModel = BusinessDataServiceHelper.loadSingle(
                tarModelId,
                "epbs_model"
        );
        ModelPermHelper.createModelAdmin(savedModel);
        EpbsModelCacheHelper.invalidateModelKeyById(tarModelId);
    }

    public File downloadFile(String fileName, String uploadFileUrl) {
        FileOutputStream output = null;
        // Written to the system temp directory under the given name, overwriting any existing
        // file.
        File outFile = FileUtils.getFile(FileUtils.getTempDirectoryPath(), fileName);
        List<InputStream> importStreams = ImportUtil.getImportStreams(
                Collections.singletonList(uploadFileUrl));
        // Only the first stream is copied, but every returned stream is closed in the finally
        // block.
        if (CollectionUtils.isNotEmpty(importStreams)) {
            try {
                InputStream inputStream = importStreams.get(0);
                output = new FileOutputStream(outFile);
                byte[] buf = new byte[1024];
                int numBytesRead;
                while ((numBytesRead = inputStream.read(buf)) != -1) {
                    output.write(buf, 0, numBytesRead);
                }
                return outFile;
            } catch (IOException e) {
                // A partly written file is removed before the error is rethrown.
                if (outFile.exists()) {
                    try {
                        FileUtils.forceDelete(outFile);
                    } catch (IOException ignored) {
                    }
                }
                throw new KDBizException(e.getMessage());
            } finally {
                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                }
                for (InputStream stream : importStreams) {
                    if (null != stream) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        // Reached when no stream was returned for the url.
        throw new KDBizException(ResManager.loadKDString("下载文件失败，请重新上传。", "ModelTransferFormPlugin_9", "epm-epbs-formplugin"));
    }

}

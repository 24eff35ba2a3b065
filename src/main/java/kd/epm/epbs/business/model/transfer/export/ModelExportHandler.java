/*
 * Builds a model export package and returns the temporary file cache URL of the zip. A per-run
 * temp directory is created and set on the context. The context's export actions then fill it with
 * page files, and the model id and the collected hash codes are written beside them. The folder is
 * zipped and the zip is saved to the cache. Generated files are removed in the finally block,
 * whatever the outcome.
 */
package kd.epm.epbs.business.model.transfer.export;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.business.model.transfer.export.action.BizDataExportAction;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ZipFileUtil;

import org.apache.commons.io.FileUtils;

public abstract class ModelExportHandler<T extends ModelExportContext> {
    public static final Log log = LogFactory.getLog(ModelExportHandler.class);
    private final T exportContext;

    public ModelExportHandler(T exportContext) {
        this.exportContext = exportContext;
    }

    public T getExportContext() {
        return exportContext;
    }


    public String execute() {

        File tempDir = FileUtils.getTempDirectory();
        // The directory name holds the model id and a per-run id, for example
        // model_export_gen_123_<run id> for model 123.
        String runId = UUID.randomUUID().toString();
        File genDataDir = new File(tempDir, String.format("model_export_gen_%s_%s", exportContext.getModelId(), runId));
        // Set before any action runs, because each export action writes its page files into the
        // context's gen data dir.
        exportContext.setGenDataDir(genDataDir);
        try {
            FileUtils.forceMkdir(genDataDir);
        } catch (IOException e) {
            // If the directory cannot be created, the export stops before anything is written,
            // with a localized error naming the path.
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(String.format(ResManager.loadKDString("创建解压目录失败:“%s”。", "ModelTransferServiceImpl_0", "fi-bcm-formplugin", new Object[0]), genDataDir.getAbsolutePath())), new Object[0]);
        }
        File zipDataFile = null;
        String url;
        try {
            List<BaseExportAction> exportActionList = exportContext.getExportActionList();
            for (BaseExportAction baseExportAction : exportActionList) {
                EpbsOperationResult epbsOperationResult = baseExportAction.doAction();
                // Failed results are raised through throwOperationResult. Any exception from it
                // skips the remaining actions and still reaches the finally cleanup.
                if (!epbsOperationResult.isSuccess()) {
                    epbsOperationResult.throwOperationResult();
                }
            }
            if (exportContext.isExportCubeData()) {
                BizDataExportAction bizDataExportAction = new BizDataExportAction(exportContext);
                bizDataExportAction.doAction();
            }
            // 写入model
            FileUtils.writeByteArrayToFile(
                    new File(genDataDir, "model.dts"),
                    JSONUtils.getMapper().writeValueAsString(exportContext.getModelId()).getBytes());

            // Added after every action has contributed its per-page hashes and before code.dts is
            // written, so the written list includes both the page hashes and this model hash.
            exportContext.addHashCode((exportContext.getModelId() + "ModelTransfer").hashCode());
            // 写入模型包哈希码
            FileUtils.writeByteArrayToFile(
                    new File(genDataDir, "code.dts"),
                    JSONUtils.getMapper().writeValueAsString(exportContext.getHashCodeList()).getBytes());

            // The zip name is built from the model's show number and today's date, as
            // model_M01_yyyyMMdd.zip. The local file also carries the run id.
            String zipName = String.format("%s_%s", ((ModelBean) exportContext.getModelCache().getModel()).getShowNumber(),
                    DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDateTime.now()));
            // Zipping also deletes genDataDir. The run id keeps concurrent exports of the same
            // model from sharing a local file name, while the cache name below leaves it out.
            zipDataFile =  zipSerializedFilesByPwd(zipName + "_" + runId, genDataDir);

            byte[] bytes = FileUtils.readFileToByteArray(zipDataFile);
            try (InputStream input = new ByteArrayInputStream(bytes)) {
                // The zip is read fully into memory and saved under the name without the run id,
                // with a lifetime argument of 30 * 60 = 1800.
                url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(String.format("model_%s.zip", zipName), input, 30 * 60);
            }
        } catch (IOException e) {
            // Only IOException is wrapped here with its message; other exceptions pass through
            // unchanged after cleanup.
            throw new KDBizException(String.format(ResManager.loadKDString("导出失败，原因：%s。",
                    "ModelExportHandler_1", "epm-epbs-business", new Object[0]), e.getMessage()));
        } finally {
            try {
                // When zipping ran, the directory is already gone, and FileUtils.deleteDirectory
                // returns quietly for a directory that does not exist.
                FileUtils.deleteDirectory(genDataDir);
                if (zipDataFile != null && zipDataFile.exists()) {
                    FileUtils.forceDelete(zipDataFile);
                }
            } catch (IOException e) {
                String zipPath = "";
                if (zipDataFile != null && zipDataFile.exists()) {
                    zipPath = zipDataFile.getAbsolutePath();
                }
                // Cleanup failures are only logged, so a URL that was produced is still returned.
                log.error("failed to delete data file serializedFilesDir: " + genDataDir.getAbsolutePath() + "---zipDataFile：" + zipPath + " on " + e.getMessage(), e);
            }
        }
        return url;
    }

    /**
     * Zips the generated directory into the temp directory as model_<id>.zip with a null password,
     * and removes the source directory in every case. A zip failure is logged rather than thrown,
     * and the planned File is returned anyway.
     */
    private static File zipSerializedFilesByPwd(String requestSerialId, File dataFileDir) {
        File zipFile = new File(FileUtils.getTempDirectory(), String.format("model_%s.zip", requestSerialId));
        try {
            zipFile = ZipFileUtil.zipByPwd(dataFileDir.getPath(), zipFile.getAbsolutePath(), null);
        } catch (Exception e) {
            log.error("failed to delete data file dir: " + dataFileDir.getAbsolutePath() + " on " + e.getMessage(), e);
        } finally {
            try {
                FileUtils.deleteDirectory(dataFileDir);
            } catch (IOException e) {
                log.error(e);
            }
        }
        return zipFile;
    }
}

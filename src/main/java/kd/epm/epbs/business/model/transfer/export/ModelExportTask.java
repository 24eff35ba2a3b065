/*
 * Runs a model export as a scheduled job. It reads the model id, export flags and serialized
 * business domain ids from the job parameters and puts them on the handler's context. It then
 * reports either the file URL or an error as custom job data. Subclasses only choose the handler
 * for a model id.
 */
package kd.epm.epbs.business.model.transfer.export;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.job.JobResult;

public abstract class ModelExportTask<ExportContext extends ModelExportContext> extends AbstractTask {

    protected abstract ModelExportHandler<ExportContext> getModelExportHandler(Long modelId);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> data = new HashMap<>(16);
        JobResult jobResult = new JobResult("200");
        try {
            feedbackProgress(0, ResManager.loadKDString("正在执行任务", "ModelImportTask_1", "epm-epbs-business", new Object[0]), null);
            // A value of another type throws ClassCastException, which the catch below turns into
            // a 500 result.
            Long modelId = (Long) map.get("modelId");

            ModelExportHandler modelExportHandler = getModelExportHandler(modelId);
            ModelExportContext exportContext = modelExportHandler.getExportContext();
            Boolean isExportReport = (Boolean) map.get("isexportreport");
            Boolean isExportAdjust = (Boolean) map.get("isexportadjust");
            Boolean isExportCubeData = (Boolean) map.get("isexportdbdata");
            // Absent flags count as false, so only an explicit true turns an optional part on.
            exportContext.setExportReport(isExportReport != null && isExportReport);
            exportContext.setExportAdjust(isExportAdjust != null && isExportAdjust);
            exportContext.setExportCubeData(isExportCubeData != null && isExportCubeData);
            String bizDomainIdsStrings = (String) map.get("bizDomainIds");
            Set<Long> bizDomainIds = (Set<Long>) ObjectSerialUtil.deSerializedBytes(bizDomainIdsStrings);
            // An empty set is rejected before any files are created. The domain ids must be on the
            // context before execute, because the export filters read them.
            if (bizDomainIds.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "ModelExportTask_1", "epm-epbs-business", new Object[0]));
            }
            exportContext.setDomainIds(bizDomainIds);

            String fileUrl = modelExportHandler.execute();
            jobResult.setData(fileUrl);
        } catch (Throwable e) {
            // Any Throwable, including cast and deserialization errors, becomes a 500 result
            // carrying its message instead of being rethrown.
            jobResult = new JobResult("500", e.getMessage());
        } finally {
            // Runs on success and failure alike, so the caller always receives progress 100 and
            // the outcome under the key result.
            data.put("result", jobResult);
            feedbackProgress(100);
            feedbackCustomdata(data);
        }
    }

}

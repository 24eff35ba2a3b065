// Caller's stand-in: the model import task a calling application (emr) schedules, with its import
// handler and context.
package kd.epm.emr.business.model.transfer;

import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.impor.ModelImportHandler;
import kd.epm.epbs.business.model.transfer.impor.ModelImportTask;

public class EmrModelImportTask extends ModelImportTask<EmrModelExportContext, ModelImportContext> {

    @Override
    protected ModelExportHandler<EmrModelExportContext> getModelExportHandler(Long srcModelId) {
        return new ModelExportHandler<EmrModelExportContext>(new EmrModelExportContext(srcModelId)) { };
    }

    @Override
    protected ModelImportHandler<ModelImportContext> getModelImportHandler(Long modelId) {
        return new ModelImportHandler<ModelImportContext>(new ModelImportContext(modelId) { }) {
            @Override
            protected ModelExportContext getModelExportContext(long modelId) {
                return new EmrModelExportContext(modelId);
            }
        };
    }
}

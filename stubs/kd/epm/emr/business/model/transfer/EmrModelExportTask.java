// Caller's stand-in: the model export task a calling application (emr) schedules, with its export
// handler.
package kd.epm.emr.business.model.transfer;

import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.export.ModelExportTask;

public class EmrModelExportTask extends ModelExportTask<EmrModelExportContext> {

    @Override
    protected ModelExportHandler<EmrModelExportContext> getModelExportHandler(Long modelId) {
        return new ModelExportHandler<EmrModelExportContext>(new EmrModelExportContext(modelId)) { };
    }
}

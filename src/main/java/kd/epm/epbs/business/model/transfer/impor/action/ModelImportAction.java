/*
 * Copies the consolidation flag from the imported model onto the existing target model record when
 * the action begins. Only the first successfully prepared record is read; the target epbs_model
 * record is loaded by the context's model id, updated and saved at once through SaveServiceHelper.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public abstract class ModelImportAction extends BaseImportAction {

    public ModelImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
        super(importContext, entityKey, dynamicObjects);
    }

    @Override
    protected void beginAction() {
        ModelImportContext importContext = this.getImportContext();
        List<DynamicObject> dynamicObjects = getSuccessDynamicObjects();
        // When no record succeeded, nothing is loaded or saved.
        if(!dynamicObjects.isEmpty()) {
            DynamicObject importDy = dynamicObjects.get(0);

            //更新合并体系标记
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(importContext.getModelId(), "epbs_model");
            dynamicObject.set("isconsolidation", importDy.get("isconsolidation"));
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        }
    }
}

/*
 * Exports the parameter-set records that have at least one entry for the current model and trims
 * each record down to that model's entries. ParamSetImportAction is supplied as the matching
 * import action.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.action.BaseImportAction;
import kd.epm.epbs.business.model.transfer.impor.action.ParamSetImportAction;

public class ParamSetExportAction extends BaseExportAction {
    public ParamSetExportAction(ModelExportContext modelContext, String entityKey) {
        super(modelContext, entityKey);
    }

    @Override
    public BaseImportAction getImportAction(ModelImportContext modelImportContext, DynamicObject[] dynamicObjects) {
        return new ParamSetImportAction(modelImportContext, getEntityKey(), dynamicObjects);
    }

    @Override
    protected DynamicObject[] getExportDys(String fields, int pageIndex, int pageSize) {
        // The query filter matches a record when any of its entries belongs to this model, so the
        // loaded records can still carry entries of other models until they are removed below.
        DynamicObject[] exportDys = super.getExportDys(fields, pageIndex, pageSize);
        // 行数据需要过滤,在本模型的数据才保留
        for (DynamicObject dy : exportDys) {
            DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection("entryentity");
            dynamicObjectCollection.removeIf(o -> o.getLong("model_id") != getModelId());
        }
        return exportDys;
    }

    @Override
    protected String getFields() {
        // Loads the entry collection together with each entry's model and params, which the entry
        // filtering and the export need.
        return "entryentity,entryentity.model,entryentity.params";
    }

    @Override
    protected QFilter getExportQFilter() {
        // Selects parent records by entry model; this does not restrict which entries come back,
        // which is why getExportDys trims them afterwards.
        return new QFilter("entryentity.model", "=", getModelId());
    }
}

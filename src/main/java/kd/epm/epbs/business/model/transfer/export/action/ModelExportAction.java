/*
 * Base for exporting the model record itself. It replaces the inherited filter with an exact match
 * on the context's model id and reads only the id and isconsolidation fields.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;

public abstract class ModelExportAction extends BaseExportAction {

    public ModelExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }
    @Override
    protected QFilter getExportQFilter() {
        return new QFilter("id", "=", getExportContext().getModelId());
    }

    @Override
    protected String getFields() {
        return "id,isconsolidation";
    }
}

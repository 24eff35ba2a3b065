/*
 * Abstract base for dimension exports; it adds nothing to BaseExportAction, so subclasses supply
 * the entity key.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import kd.epm.epbs.business.model.transfer.context.ModelExportContext;

public abstract class DimensionExportAction extends BaseExportAction {
    public DimensionExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

}

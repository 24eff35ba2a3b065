/*
 * Exports member entities, selecting rows whose dimension belongs to the current model; the filter
 * is never null and ignores domains.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;

public abstract class BaseMemberExportAction extends BaseExportAction {

    public BaseMemberExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    @Override
    protected QFilter getExportQFilter() {
        return new QFilter("dimension.model", "=", getModelId());
    }
}

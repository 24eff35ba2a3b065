/*
 * Base for exports of business model records. It adds to the inherited filter a condition keeping
 * only ids found in the context's business model id set.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;

public abstract class BizModelExportAction extends BaseExportAction{
    public BizModelExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }
    @Override
    protected QFilter getExportQFilter() {
        return super.getExportQFilter().and("id", "in", getExportContext().getBizModelIds());
    }
}

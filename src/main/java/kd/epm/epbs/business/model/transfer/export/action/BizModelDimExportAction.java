/*
 * Base for exports of records that belong to business domains. It keeps only the rows whose
 * businessdomain is in the context's domain id set.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;

public abstract class BizModelDimExportAction extends BaseExportAction {

    public BizModelDimExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    @Override
    protected QFilter getExportQFilter() {
        // The inherited filter is not called, so this condition replaces it entirely.
        Set<Long> domainIds = this.getExportContext().getDomainIds();
        return new QFilter("businessdomain", "in", domainIds);
    }
}

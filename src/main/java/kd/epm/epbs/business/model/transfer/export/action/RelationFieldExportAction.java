/*
 * Base for relation field exports. It replaces the inherited filter and keeps fields whose
 * business model belongs to any domain in the context's domain id set.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;

public abstract class RelationFieldExportAction extends BaseExportAction {
    public RelationFieldExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    /**
     * 子类需要定制filter 重写此方法
     */
    @Override
    protected QFilter getExportQFilter() {
        return new QFilter("bizmodel.businessdomainid", "in", getExportContext().getDomainIds());
    }
}

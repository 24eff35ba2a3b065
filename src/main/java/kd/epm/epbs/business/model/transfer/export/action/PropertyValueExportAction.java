/*
 * Base for property value exports. It replaces the inherited filter and keeps values whose
 * property belongs to the current model.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;

public abstract class PropertyValueExportAction extends BaseExportAction {

    public PropertyValueExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }
    /**
     * 子类需要定制filter 重写此方法
     */
    @Override
    protected QFilter getExportQFilter() {
        // Filters through the property reference, so a value is exported only if its property's
        // model matches.
        return new QFilter("property.model", "=", getModelId());
    }
}

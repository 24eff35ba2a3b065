/*
 * Base for property exports. It drops every nested propvalues.* field from the inherited export
 * field list, so property values are not written as part of the property.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import java.util.List;

import kd.epm.epbs.business.model.transfer.context.ModelExportContext;

public abstract class PropertyExportAction extends BaseExportAction{
    public PropertyExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    @Override
    protected List<String> listExportProps(String entityName) {
        List<String> fields = super.listExportProps(entityName);
        // Removal works on the list returned by the parent, so that list must be mutable.
        fields.removeIf(s -> s.startsWith("propvalues."));
        return fields;
    }
}

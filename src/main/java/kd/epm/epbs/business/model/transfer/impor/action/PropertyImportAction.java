/*
 * No overrides; the constructor forwards the import context, entity key and records, so this
 * action behaves exactly like BaseImportAction.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public abstract class PropertyImportAction extends BaseImportAction{

	public PropertyImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(importContext, entityKey, dynamicObjects);
	}

}

/*
 * Adds no behavior to BaseImportAction; the constructor only forwards the import context, entity
 * key and records, so every step is inherited.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public abstract class EnumItemImportAction extends BaseImportAction{

	public EnumItemImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(importContext, entityKey, dynamicObjects);
	}

}

/*
 * Overrides beginAction and setExtInfo only to call the base versions, so its behavior is the same
 * as BaseImportAction; the constructor forwards context, entity key and records.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public abstract class PropertyValueImportAction extends BaseImportAction{

	public PropertyValueImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(importContext, entityKey, dynamicObjects);
	}
	
	@Override
	protected void beginAction() {
		super.beginAction();
	}
	
	@Override
	protected void setExtInfo(DynamicObject newDy) {
		super.setExtInfo(newDy);
	}

}

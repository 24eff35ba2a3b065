/*
 * Imports relation fields through BaseImportAction and, after the base preparation in setExtInfo,
 * sets each record's isenable flag to false, so every imported field arrives disabled.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public abstract class RelationFieldImportAction extends BaseImportAction{

	public RelationFieldImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(importContext, entityKey, dynamicObjects);
	}

	@Override
	protected void setExtInfo(DynamicObject newDy) {
		super.setExtInfo(newDy);
		newDy.set("isenable", false);
	}
}

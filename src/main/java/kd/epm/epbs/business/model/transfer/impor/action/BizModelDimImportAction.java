/*
 * Abstract import action that, after the parent's setExtInfo hook, sets issync to false on each
 * copied record. Because this happens inside beginAction, the value is in place before the key
 * check and the save.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public abstract class BizModelDimImportAction extends BaseImportAction {

	public BizModelDimImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(importContext, entityKey, dynamicObjects);
	}

	@Override
	protected void setExtInfo(DynamicObject newDy) {
		super.setExtInfo(newDy);
		newDy.set("issync", false);
	}
}

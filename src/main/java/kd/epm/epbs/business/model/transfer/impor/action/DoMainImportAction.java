/*
 * Business-domain import action whose only change from BaseImportAction is turning on the
 * repeat-number check before ids are mapped.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public abstract class DoMainImportAction extends BaseImportAction{

	public DoMainImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(importContext, entityKey, dynamicObjects);
	}
	@Override
	protected boolean isCheckRepeatNumberBeforeMappingId() {
		return true;
	}
}

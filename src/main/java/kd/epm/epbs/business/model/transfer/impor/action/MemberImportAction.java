/*
 * No overrides: all import behavior comes from BaseImportAction, and the constructor forwards the
 * context, entity key and records unchanged.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public abstract class MemberImportAction extends BaseImportAction{

	public MemberImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(importContext, entityKey, dynamicObjects);
	}


}

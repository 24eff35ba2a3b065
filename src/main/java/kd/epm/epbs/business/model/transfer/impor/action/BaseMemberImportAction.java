/*
 * Abstract subclass of BaseImportAction that adds no behaviour; its constructor passes the
 * context, entity key and records straight up.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public abstract class BaseMemberImportAction extends BaseImportAction {

	public BaseMemberImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(importContext, entityKey, dynamicObjects);
	}



}

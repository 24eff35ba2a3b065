/*
 * Clears a view's business-domain and business-model references when they cannot be found among
 * the ids this import has mapped. After base preparation, each nonzero reference is checked
 * against the values of the context's old-to-new map for that entity. A miss zeroes the reference
 * and sets the view type to the common scope.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.common.enums.model.ViewScopeEnum;

public abstract class ViewImportAction extends BaseImportAction{

	public ViewImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(importContext, entityKey, dynamicObjects);
	}
	
	@Override
	protected void setExtInfo(DynamicObject newDy) {
		super.setExtInfo(newDy);
		Map<String, Map<Long, Long>> oldNewIdMap = this.getImportContext().getOldNewIdMap();
		//如果导入数据中指定的业务域的ID在此环境中查不到，则置为空
		long businessDomainId = newDy.getLong("businessdomain_id");
		if(businessDomainId!=0){
			Map<Long, Long> idMap = oldNewIdMap.get(getModelCache().getMetaDataEntity("epbs_businessdomain"));
			// Map values (new ids) are checked, not keys; a null map, meaning no such entity was
			// mapped, also clears the reference.
			if(idMap==null || !idMap.containsValue(businessDomainId)) {
				newDy.set("businessdomain_id", 0L);
				newDy.set("type", ViewScopeEnum.COMMOM.getValue());
			}
		}
		
		//如果导入数据中指定的业务模型的ID在此环境中查不到，则置为空
		long bizModelId = newDy.getLong("bizmodel_id");
		if(bizModelId!=0) {
			Map<Long, Long> idMap = oldNewIdMap.get(getModelCache().getMetaDataEntity("epbs_bizmodel"));
			// Either miss resets the type to common, even when the domain check kept it.
			if(idMap==null || !idMap.containsValue(bizModelId)) {
				newDy.set("bizmodel_id", 0L);
				newDy.set("type", ViewScopeEnum.COMMOM.getValue());
			}
		}
	}

}

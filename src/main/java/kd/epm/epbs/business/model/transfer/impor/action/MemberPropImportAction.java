/*
 * Remaps a member property record's references to ids in the target environment before save. The
 * owning member id is translated through the base-member map for the record's dimension. The
 * property value is replaced by a new id only when it parses as a number that appears in the
 * context's combined old-to-new map.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public abstract class MemberPropImportAction extends BaseImportAction{

	public MemberPropImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(importContext, entityKey, dynamicObjects);
	}

	@Override
	protected void setExtInfo(DynamicObject newDy) {
		super.setExtInfo(newDy);
		ModelImportContext importContext =  getImportContext();
		
		//处理属性所属的成员
		long dimensionId = newDy.getLong("dimension_id");
		Map<Long, Long> baseMemberOldNewIdMap = importContext.getBaseMemberOldNewIdMap(dimensionId);
		if(baseMemberOldNewIdMap!=null) {
			// If the dimension has a map but no entry for this member, get returns null and that
			// null is written.
			newDy.set("memberid", baseMemberOldNewIdMap.get(newDy.getLong("memberid")));
		}
		
		//处理基础属性,这个字段可能不是id，是id时重新置为新id
		String propVal = newDy.getString("propval");
		Map<Long, Long> allOldNewIdMap = importContext.getAllOldNewIdMap();
		if(allOldNewIdMap!=null) {
			try {
				// Text values, and a null value, throw NumberFormatException and are left as they
				// are; numbers without a mapping also stay unchanged.
				Long newId = allOldNewIdMap.get(Long.parseLong(propVal));
				if(newId!=null) {
					newDy.set("propval", newId);
				}
			}catch(NumberFormatException e) {
			}
		}

	}
	
}

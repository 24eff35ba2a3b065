/*
 * Prepares each imported business-model record before save by overriding the setExtInfo hook of
 * BaseImportAction. Records that arrive enabled are noted in the context's enable set, then forced
 * to the value "2", and the data model and auxiliary-accounting ids are zeroed. Multi-model types
 * get a cube number made from the trimmed number plus the target model id. The comma-separated
 * priority and uniquecheck id lists are rewritten through the context's old-to-new id maps; if the
 * dimension or relation-entity map is absent, the field is blanked.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

public abstract class BizModelImportAction extends BaseImportAction{

	public BizModelImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(importContext, entityKey, dynamicObjects);
	}

	@Override
	protected void setExtInfo(DynamicObject newDy) {
		super.setExtInfo(newDy);
		ModelImportContext importContext = this.getImportContext();
		//先置为未启用
		if("1".equals(newDy.getString("enable"))) {
			// The id is recorded before the flag is overwritten below, so the context keeps which
			// imported models arrived enabled; swapping these steps would lose that.
			importContext.getEnableBizModelIdSet().add(newDy.getLong("id"));
		}
		newDy.set("enable", "2");

		newDy.set("datamodelid", 0L);

		//辅助核算id需要置为0
        newDy.set("vlaaccountid", 0L);

        //构造cube number保证唯一性
        String modelType = newDy.getString("type");
        if(BizModelTypeEnum.isMuitlModel(modelType)) {
            String cubeNumber = newDy.getString("number").trim();
            // The number is cut to at most 29 characters before the model id is appended, e.g. a
            // 35-character number keeps its first 29 characters and model id 1001 is added after
            // them.
            cubeNumber = cubeNumber.length()>29 ? cubeNumber.substring(0, 29) : cubeNumber;
            newDy.set("cubenumber", cubeNumber+this.getModelId());
        }else {
            // Non-multi types get a single space, not an empty string.
            newDy.set("cubenumber", " ");
        }

        //优先级
		String priority = newDy.getString("priority");
		if(StringUtils.isNotBlank(priority)) {
			String[] ids = priority.split(",");
			String metaDataEntity = importContext.getModelCache().getMetaDataEntity("epbs_dimension");
			// The map is found under the entity key the model cache resolves; null means no
			// dimension ids were mapped in this import.
			Map<Long, Long> oldNewIdMap = this.getImportContext().getOldNewIdMap().get(metaDataEntity);
			if(oldNewIdMap!=null) {
				// Unmapped ids are dropped, e.g. "11,12" with only 11→21 mapped becomes "21".
				List<String> idList = getNewIds(ids, oldNewIdMap);
				newDy.set("priority", String.join(",",idList));
			}else { //说明自身也没有维度，那么这个字段也要置空
				newDy.set("priority", "");
			}
		}

		//唯一性检查
		String uniquecheck = newDy.getString("uniquecheck");
		if(StringUtils.isNotBlank(uniquecheck)) {
			String[] ids = uniquecheck.split(",");
			String metaDataEntity = importContext.getModelCache().getMetaDataEntity("epbs_relationmodelentity");
			Map<Long, Long> oldNewIdMap = this.getImportContext().getOldNewIdMap().get(metaDataEntity);
			if(oldNewIdMap!=null) {
				List<String> idList = getNewIds(ids, oldNewIdMap);
				newDy.set("uniquecheck", String.join(",",idList));
			}else { //说明自身也没有实体，那么这个字段也要置空
				newDy.set("uniquecheck", "");
			}
		}

	}

	/**
	 * Translates each old id string to its new id after trimming, keeping input order; entries
	 * that are not numbers or have no mapping are skipped silently, and an empty result joins to
	 * an empty string.
	 */
	private List<String> getNewIds(String[] ids,Map<Long, Long> oldNewIdMap){
		List<String> idList = new ArrayList<>(ids.length);
		for(String id : ids) {
			try {
				Long newId = oldNewIdMap.get(Long.parseLong(id.trim()));
				if(newId != null) {
					idList.add(String.valueOf(newId));
				}
			}catch(NumberFormatException nbe) {}
		}
		return idList;
	}
}

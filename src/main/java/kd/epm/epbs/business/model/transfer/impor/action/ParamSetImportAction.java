/*
 * Appends the imported model's parameter entries to parameter sets that already exist in the
 * target environment. beginAction loads the existing sets by the ids of the successful import
 * records and fails the whole import if any one is missing. For each import record it then takes
 * the entry row of the source model and adds a row for the target model with the same params. All
 * loaded sets are saved together at the end.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public class ParamSetImportAction extends BaseImportAction {

	public ParamSetImportAction(ModelImportContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(modelContext, entityKey, dynamicObjects);
	}
	
	@Override
	protected void beginAction() {
		
		List<DynamicObject> dynamicObjects = getSuccessDynamicObjects();
		// Duplicate ids keep the last record; only the key set feeds the query.
		Map<Long, DynamicObject> dataMap = dynamicObjects.stream()
				.collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o2));
		DynamicObject[] oldDys = BusinessDataServiceHelper.load(this.getEntityKey(), 
				"id,entryentity,entryentity.model,entryentity.params", 
				new QFilter[] {new QFilter("id", "in", dataMap.keySet())});
		Map<Long, DynamicObject> oldDyMap = Arrays.stream(oldDys)
				.collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o2));
		long modelId = this.getModelId();
		
		for(DynamicObject importDy : dynamicObjects) {
			DynamicObject oldDy = oldDyMap.get(importDy.getLong("id"));
			if(oldDy==null) { //此环境无对应参数项
				// This is thrown before anything is saved, so one missing set stops the whole
				// batch.
				throw new KDBizException(ResManager.loadKDString("当前环境参数设置不存在导入体系的参数，请先升级版本。", "ParamSetImportAction_1", "epm-epbs-business"));
	        }
			// Only the first row whose model matches the source model id is copied; a set without
			// such a row gets no new entry.
			DynamicObject importParam = importDy.getDynamicObjectCollection("entryentity")
					.stream().filter(o->o.getLong("model_id")==this.getImportContext().getOldModeId())
					.findFirst().orElse(null);
			if(importParam!=null) {
				// Existing rows stay; the target model's row is added, not replaced.
				DynamicObject addNew = oldDy.getDynamicObjectCollection("entryentity").addNew();
				addNew.set("model", modelId);
				addNew.set("params", importParam.get("params"));
			}
		}
		
		// Every loaded set is saved, including those that got no new row.
		SaveServiceHelper.save(oldDys);
	}
	
}

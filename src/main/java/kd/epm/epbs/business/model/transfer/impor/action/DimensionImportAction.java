/*
 * Matches imported dimensions to dimensions already in the target model by number and records
 * their ids in the context. checkBeforeMappingId queries this model's existing dimensions whose
 * numbers appear in the import, rejects any pair whose dimension types differ, and puts import id
 * → existing id into this entity's old-to-new map. mappingId then, after the base mapping, fills
 * the context's dimension type map keyed by the new id read from that same map.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;

public abstract class DimensionImportAction extends BaseImportAction{

	public DimensionImportAction(ModelImportContext importContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(importContext, entityKey, dynamicObjects);
	}

	@Override
	protected void checkBeforeMappingId() {
		super.checkBeforeMappingId();

		DynamicObject[] dynamicObjects = this.getDynamicObjects();
		// Duplicate numbers in the import keep the first record.
		Map<String, DynamicObject> importObjMap = Arrays.stream(dynamicObjects)
				.collect(Collectors.toMap(o1 -> o1.getString("number"), o1 -> o1, (o1, o2) -> o1));

		QFilter[] qFilters = new QFilter("model", "=", this.getModelId())
				.and("number", "in", importObjMap.keySet()).toArray();
		DynamicObjectCollection oldDims = QueryServiceHelper.query(this.getEntityKey(), "id,number,dtypeid", qFilters);
		//构造id map
		Map<Long, Long> oldNewIdMap = getImportContext().getOldNewIdMap()
				.computeIfAbsent(this.getEntityKey(), k -> new HashMap<>(16));
		for (DynamicObject dynamicObject : oldDims) {
			String number = dynamicObject.getString("number");
			DynamicObject importObj = importObjMap.get(dynamicObject.getString("number"));
			if (importObj != null) {
				// The import side reads the reference field's id property, while the queried row
				// reads the plain column; any mismatch aborts the whole import.
				if (!Objects.equals(importObj.getLong("dtypeid_id"), dynamicObject.getLong("dtypeid"))) {
					throw new KDBizException(String.format(ResManager.loadKDString(
							"维度“%s”与目标体系的同编码维度的维度类型不一致，不允许导入。", "DimensionImportAction_1", "epm-epbs-business"), number));
				}
				// The imported id now points at the existing dimension's id in the shared map.
				oldNewIdMap.put(importObj.getLong("id"), dynamicObject.getLong("id"));
			}
		}
	}

	@Override
	public void mappingId() {
		super.mappingId();
		ModelImportContext importContext =  getImportContext();

		Map<Long, Long> oldNewIdMap = importContext.getOldNewIdMap()
				.computeIfAbsent(this.getEntityKey(), k -> new HashMap<>(16));

		Map<Long, Long> dimensionTypeMap = importContext.getDimensionTypeMap();
		DynamicObject[] dynamicObjects = this.getDynamicObjects();
		for(DynamicObject dynamicObject : dynamicObjects) {
			long dimTypeId = dynamicObject.getLong("dtypeid_id");
			// The key is the new id taken from the map, so it depends on the entries made by the
			// base mapping or by checkBeforeMappingId.
			dimensionTypeMap.put(oldNewIdMap.get(dynamicObject.getLong("id")), dimTypeId);
		}
	}
}

/*
 * Imports a batch of exported entity records by giving each one a new primary key and rewriting
 * its basedata references. mappingId runs first: it fills this entity's old-to-new id map in the
 * shared ModelImportContext. That map is keyed by entity key, so other actions' maps are visible
 * here. beginAction then rewrites references through the referenced entities' maps, copies each
 * record into a fresh object with its new id, and saves them together. mappingId must therefore
 * have run for every referenced entity before beginAction, or the reference is cleared and an
 * error is recorded.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.model.transfer.enums.ModelImportTypeEnum;
import kd.epm.epbs.business.model.transfer.export.ModelTransferAction;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.UserUtils;

public abstract class BaseImportAction extends ModelTransferAction {

	public BaseImportAction(ModelContext modelContext, String entityKey, DynamicObject[] dynamicObjects) {
		super(modelContext, entityKey, dynamicObjects);
	}

	public ModelImportContext getImportContext() {
		return (ModelImportContext) super.getModelContext();
	}

	public void mappingId() {
		String entityKey = getEntityKey();
		ModelImportContext importContext = getImportContext();
		checkBeforeMappingId();
		// The map lives in the context, so a repeated call for the same entity key reuses and
		// extends the existing map instead of replacing it.
		Map<Long, Long> oldNewIdMap = importContext.getOldNewIdMap().computeIfAbsent(entityKey, k -> new HashMap<>(16));
		BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(getEntityKey());
		String pkField = dataEntityType.getPrimaryKey().getName();
		for (DynamicObject importObj : getDynamicObjects()) {
			long oldId = importObj.getLong(pkField);

			// An old id that is already mapped keeps its first new id. For example, two records
			// that both carry old id 100 share one generated id.
			if (!oldNewIdMap.containsKey(oldId)) {
				oldNewIdMap.put(oldId, GlobalIdUtil.genGlobalLongId());
			}
			// Entry row ids go into the same map as header ids, so both share one key space.
			addEntryOldNewId(entityKey,importObj,dataEntityType,oldNewIdMap);
		}
		// Runs only in UPDATE mode and only after every id in the batch is mapped, so an override
		// can look up any record's new id.
		if (importContext.getImportType() == ModelImportTypeEnum.UPDATE) {
			mappingUpdateId();
		}
	}


	protected void mappingUpdateId() {

	}

	/**
	 * 获取oldNewIdMap时增加的操作
	 */
	protected void checkBeforeMappingId( ) {
		// The default isCheckRepeatNumberBeforeMappingId returns false, so nothing is checked
		// unless a subclass opts in and the import type is UPDATE.
		if (getImportContext().getImportType() == ModelImportTypeEnum.UPDATE && isCheckRepeatNumberBeforeMappingId()) {
			//校验导入的数据是否与原有数据有相同标识
			checkNumberBeforeMappingId( );
		}
	}

	//子类是否需要校验重复
	protected boolean isCheckRepeatNumberBeforeMappingId( ) {
		return false;
	}
	//子类是否更新旧数据
	protected boolean isUpdateOldData() {
		return false;
	}
	//子类的重载方法,对于处理的旧数据,校验标识是否重复
	protected void checkNumberBeforeMappingId( ) {
	}


	protected List<DynamicObject> getImportDynamicObjects() {
		//默认取成功数据
		return getSuccessDynamicObjects();
	}

	/**
	 * Declared final and empty, so no import action can add a pre-step here.
	 */
	@Override
	protected final void beforeAction() {

	}

	@Override
	protected void beginAction() {
		List<DynamicObject> dynamicObjects = getImportDynamicObjects();
		List<DynamicObject> dynamicObjectList = new ArrayList<>(dynamicObjects.size());
		Long userId = UserUtils.getUserId();
		for (DynamicObject importObj : dynamicObjects) {
			DynamicObjectType dataEntityType = importObj.getDynamicObjectType();
			// References are rewritten in place on the source record before the copy, so the copy
			// carries the new ids.
			replace(importObj); // 将其中的基础数据字段替换为新的ID
			ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
			// Falls back to "id" when the record type declares no primary key.
			String pkKey = primaryKey != null ? primaryKey.getName() : "id";
			DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject(getEntityKey());
			DynamicObjectUtils.copy(importObj, dynamicObject);
			Map<Long, Long> oldNewIdMap = getImportContext().getOldNewIdMap().get(getEntityKey());
			// With no map for this entity, the copy keeps the exported primary key.
			if (oldNewIdMap != null) {
				dynamicObject.set(pkKey, oldNewIdMap.get(importObj.getLong(pkKey)));

				// Only acts on the rule task entity; for other entities the copied entry rows keep
				// their exported ids.
				fillEntryNewId(importObj, dynamicObject, oldNewIdMap);
			}
			// Any exception from these sets is ignored, so a record is still saved when either
			// creator field cannot be set.
			try {
				dynamicObject.set("creator", userId);
				dynamicObject.set("creator_id", userId);
			} catch (Exception ignored) {
			}

			setExtInfo(dynamicObject);
			// setExtInfo runs before this check, so a subclass can drop a record from the save by
			// setting its key to -1.
			if (dynamicObject.getLong(pkKey) == -1) {
				continue;
			}
			dynamicObjectList.add(dynamicObject);
		}
		// All records are saved in one call, and only when at least one remains.
		if (CollectionUtils.isNotEmpty(dynamicObjectList)) {
			SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
		}
	}

	protected void setExtInfo(DynamicObject newDy) {

	}

	/**
	 * 替换基础资料字段
	 * @param importObj 导入对象
	 */
	private void replace(DynamicObject importObj) {
		// Walks every property recursively. For single basedata fields it replaces the stored id
		// with the referenced entity's new id. For ItemClassProp, the referenced entity comes from
		// the record's type field rather than from the property.
		DynamicObjectType dataEntityType = importObj.getDynamicObjectType();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		ModelImportContext importContext = getImportContext();
		for (IDataEntityProperty property : properties) {
			String propertyName = property.getName();
			if (property instanceof BasedataProp) {
				String baseEntityId = ((BasedataProp) property).getBaseEntityId();
				if (property instanceof ItemClassProp) {
					baseEntityId = importObj.getString(((ItemClassProp) property).getTypePropName());
				}
				// References to these two entity types are left untouched.
				if ("epbs_dimtype".equals(baseEntityId) || "iscx_catalog".equals(baseEntityId)) {
					continue;
				}

				long oldId = importObj.getLong(propertyName + "_id");
				// Ids in the context's fix set are kept as they are.
				if (!importContext.getFixIdSet().contains(oldId)) {
					Map<Long, Long> oldNewIdMap = importContext.getOldNewIdMap().get(baseEntityId);
					if (oldNewIdMap != null) {
						Long newId = oldNewIdMap.get(oldId);
						// The old id has no mapping, so the field is set to null and an error
						// naming the record and field is recorded.
						if (newId == null) {
							importContext.addErrorMsg(getErrorMsg(importObj, oldId, dataEntityType, property));
						}
						importObj.set(propertyName + "_id", newId);
					} else {
						// No map exists for the referenced entity, so the reference is zeroed and
						// a generic error is recorded.
						importObj.set(propertyName + "_id", 0L);
						importContext.addErrorMsg(getErrorMsg());
					}
				}
			}

			// Rows of multi-basedata and entry collections are recursed into, so basedata fields
			// nested in those rows are rewritten the same way.
			if (property instanceof MulBasedataProp || property instanceof EntryProp) {
				DynamicObjectCollection dynamicObjectCollection = importObj.getDynamicObjectCollection(propertyName);
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					replace(dynamicObject);
				}
			}
		}
	}

	protected String getErrorMsg(DynamicObject importObj, Long oldId, DynamicObjectType dataEntityType, IDataEntityProperty property) {
		// Display names fall back to internal names when no display name is defined.
		String entityName = dataEntityType.getDisplayName() != null ? dataEntityType.getDisplayName().getLocaleValue() : dataEntityType.getName();
		String propName = property.getDisplayName() != null ? property.getDisplayName().getLocaleValue() : property.getName();
		// If reading the record's number throws, the message is rebuilt without the number.
		try {
			return String.format(ResManager.loadKDString("“%1$s”实体的编码为“%2$s”的数据的“%3$s”字段导入失败，未找到内码为“%4$s”的基础资料。",
					"BaseImportAction_2", "epm-epbs-business",
					new Object[0]), entityName, importObj.getString("number"), propName, oldId);
		} catch (Exception e) {
			return String.format(ResManager.loadKDString("“%1$s”实体的“%2$s”字段导入失败，未找到内码为“%3$s”的基础资料。",
					"BaseImportAction_1", "epm-epbs-business",
					new Object[0]), entityName, propName, oldId);
		}
	}

	/**
	 * The operation name is the import label, taken from the module's resource bundle.
	 */
	@Override
	protected MultiLangEnumBridge getOpName() {
		return new MultiLangEnumBridge("导入", "AbstractImportAction_1", "epm-epbs-business");
	}

	/**
	 * For the rule task entity, each copied entry row gets the new id that addEntryOldNewId
	 * recorded. Rows are matched by position, so the copy must keep row order and count.
	 */
	private void fillEntryNewId(DynamicObject importObj, DynamicObject copyDynamicObject, Map<Long, Long> oldNewIdMap) {
		//单据的分录子单据特殊处理.
		if ("emr_rule_task_entity".equals(importObj.getDataEntityType().getName()) ){
			DynamicObjectType dynamicObjectType = importObj.getDynamicObjectType();
			DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
			for (IDataEntityProperty property : properties) {
				if (property instanceof EntryProp) {
					String propertyName = property.getName();
					DynamicObjectType dynamicCollectionItemPropertyType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
					String primaryKey = dynamicCollectionItemPropertyType.getPrimaryKey().getName();
					DynamicObjectCollection entry = importObj.getDynamicObjectCollection(propertyName);
					DynamicObjectCollection copyEntryDyns = copyDynamicObject.getDynamicObjectCollection(propertyName);
					int rowIndex = 0;
					for (DynamicObject rule : entry) {
						DynamicObject copyEntryDy = copyEntryDyns.get(rowIndex);
						copyEntryDy.set(primaryKey,oldNewIdMap.get(rule.getLong(primaryKey)));
						rowIndex++;
					}
				}
			}
		}
	}

	/**
	 * Uses put rather than a presence check, so each call generates fresh ids for the rule task
	 * entity's entry rows.
	 */
	private void addEntryOldNewId(String entityKey, DynamicObject importObj, DynamicObjectType dynamicObjectType,Map<Long, Long> oldNewIdMap){
		//单据的分录子单据特殊处理.
		if ("emr_rule_task_entity".equals(entityKey) ){
			DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
			for (IDataEntityProperty property : properties) {
				if (property instanceof EntryProp) {
					DynamicObjectType dynamicCollectionItemPropertyType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
					for (DynamicObject dynamicObject : importObj.getDynamicObjectCollection(property.getName())) {
						oldNewIdMap.put(dynamicObject.getLong(dynamicCollectionItemPropertyType.getPrimaryKey().getName()),GlobalIdUtil.genGlobalLongId());
					}
				}
			}
		}
	}
}

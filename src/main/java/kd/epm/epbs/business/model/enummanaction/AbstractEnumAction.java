/*
 * Base for actions on the values of one enum item: the constructor passes the view, model id and
 * selected value ids to AbstractAction and sets the entity key to the model's enum-value entity,
 * and subclasses reach the item's values through a lazily loaded cache.
 */
package kd.epm.epbs.business.model.enummanaction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.model.action.AbstractAction;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractEnumAction extends AbstractAction {

	protected static final Log log = LogFactory.getLog(AbstractEnumAction.class);

	private final long itemId;

	/**
	 * Loaded on the first call to getEnumCache, keyed by model id and item id, and reused for the
	 * rest of the action.
	 */
	private EpbsEnumCache enumCache;

	public long getItemId() {
		return itemId;
	}

	public AbstractEnumAction(@NotNull IFormView view, long modelId, long itemId, Long[] enumIds) {
		super(view, modelId, enumIds);
		this.itemId = itemId;
		this.setEntityKey(getModelCache().getMetaDataEntity("epbs_enum_val"));
	}

	public EpbsEnumCache getEnumCache() {
		if(enumCache == null) {
			enumCache = EpbsEnumCacheHelper.get(getModelId(), itemId);
		}
		return enumCache;
	}

	@Override
	protected void beforeAction() {
		DynamicObject[] dynamicObjects = getDynamicObjects();

		if(dynamicObjects == null || dynamicObjects.length == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择枚举。", "AbstractEnumAction_1", "epm-epbs-formplugin"));
		}
	}
}

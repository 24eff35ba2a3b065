/*
 * Marks selected enum values for a later paste without changing stored data. beforeAction records
 * an error for each selected id missing from the item's cache. beginAction checks that the
 * remaining ids share one parent, saves them as JSON under the page cache key cutEnumIds, where
 * the paste action reads them, and writes an operation log listing their numbers.
 */
package kd.epm.epbs.business.model.enummanaction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.elasticsearch.LocalDateFormat;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.JSONUtils;

import org.jetbrains.annotations.NotNull;

public class EnumCutAction extends AbstractEnumAction {


	public EnumCutAction(@NotNull IFormView view, long modelId, long itemId, List<Long> valueIds) {
		super(view, modelId, itemId, valueIds.toArray(new Long[0]));
	}

	@Override
	public boolean isMustAllSuccess() {
		return true;
	}

	@Override
	protected void beforeAction() {
		super.beforeAction();
		EpbsEnumCache memberCache = getEnumCache();
		for (DynamicObject dynamicObject : getDynamicObjects()) {
			long id = dynamicObject.getLong("id");
			EnumValueBean member = memberCache.getEnumValue(id);
			// A missing value is recorded per id through addErrorMessage instead of stopping the
			// whole action.
			if(member == null) {
				addErrorMessage(id, ResManager.loadKDString("枚举值不存在，可能已经被删除。", "EnumCutAction_1", "epm-epbs-business", new Object[] {}));
			}
		}
	}

	@Override
	protected void beginAction() {
		List<EnumValueBean> members = getEnumCache().getEnumValues(getSuccessPkIds());
		// Numbers are collected as a set and passed as the argument of the success message.
		Set<String> numberSet = members.stream().map(BaseBean::getNumber).collect(Collectors.toSet());
		Set<Long> parentIds = new HashSet<>(16);
		for (Long cutEnumId : getSuccessPkIds()) {
			EnumValueBean cutEnum = EpbsEnumCacheHelper.get(getModelId(),getItemId()).getEnumValue(cutEnumId);
			parentIds.add(cutEnum.getParentId());
		}
		// All cut values must sit under one parent; for example values under parents 10 and 20
		// give a set of size 2 and are rejected.
		if(parentIds.size() > 1) {
			throw new KDBizException(ResManager.loadKDString("不允许跨层级操作。", "EnumCutAction_2", "epm-epbs-business", new Object[] {}));
		}
		getView().getPageCache().put("cutEnumIds", JSONUtils.toJson(getSuccessPkIds(), new LocalDateFormat()));
		writeLog(new OperationTypeInfo("enum_cut", new MultiLangEnumBridge("枚举值剪切", "EnumCutAction_3", "epm-epbs-business")), new MultiLangEnumBridge("编码“%s”，剪切成功。", "EnumCutAction_4", "epm-epbs-business", numberSet));
	}

	@Override
	protected void afterAction() {
		super.afterAction();
	}

	@Override
	protected MultiLangEnumBridge getOpName() {
		return new MultiLangEnumBridge("剪切", "EnumCutAction_5", "epm-epbs-business");
	}
}

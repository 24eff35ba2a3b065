/*
 * Moves previously cut enum values next to or under one selected target. beforeAction reads the
 * ids the cut action left in the page cache, requires exactly one selected target, and checks that
 * the target and every cut id exist in this item's cache. For text enums, beginAction moves the
 * cut values and their subtrees below the target, rewriting long number, parent, level and
 * sequence. For other types it renumbers sequences so the values follow the target. It then
 * invalidates the item's cache, clears the entity cache and logs; afterAction drops the page cache
 * key.
 */
package kd.epm.epbs.business.model.enummanaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.model.view.bean.utils.LongNumberUtil;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.EnumManDataTypeEnum;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.JSONUtils;

import org.jetbrains.annotations.NotNull;

public class EnumPasteAction extends AbstractEnumAction {


	private EnumValueBean tarEnum;

	private List<Long> cutEnumIds;

	public EnumPasteAction(@NotNull IFormView view, long modelId, long itemId, List<Long> memberIds) {
		super(view, modelId, itemId, memberIds.toArray(new Long[0]));
	}

	@Override
	protected void beforeAction() {
		super.beforeAction();
		String cutEnumIdsStr = getView().getPageCache().get("cutEnumIds");
		// Without a preceding cut in this view there is nothing to paste, so the action stops
		// here.
		if(cutEnumIdsStr == null) {
			String error = ResManager.loadKDString("未获取到剪切的枚举值，请先剪切枚举值。", "EnumPasteAction_1", "epm-epbs-business", new Object[] {});
			throw new KDBizException(error);
		}
		cutEnumIds = JSONUtils.parse(cutEnumIdsStr, List.class);
		DynamicObject[] dynamicObjects = getDynamicObjects();
		if(dynamicObjects.length != 1) {
			String error = ResManager.loadKDString("请选择一个枚举值。", "EnumPasteAction_2", "epm-epbs-business", new Object[] {});
			throw new KDBizException(error);
		}
		EpbsEnumCache enumCache = getEnumCache();
		tarEnum = enumCache.getEnumValue(dynamicObjects[0].getLong("id"));
		if(tarEnum == null) {
			String error = ResManager.loadKDString("目标枚举值不存在，可能已经被删除。", "EnumPasteAction_3", "epm-epbs-business", new Object[] {});
			throw new KDBizException(error);
		}
		// The cache holds only this item's values, so an id it cannot find is treated as one cut
		// from another enum item, and the whole paste is rejected.
		for (Long cutEnumId : cutEnumIds) {
			EnumValueBean cutEnum = enumCache.getEnumValue(cutEnumId);
			if(cutEnum == null) {
				String error = ResManager.loadKDString("不能剪切其他枚举项中的枚举值。", "EnumPasteAction_4", "epm-epbs-business", new Object[] {});
				throw new KDBizException(error);
			}
		}
	}

	@Override
	protected void beginAction() {
		final String entityName = getModelCache().getMetaDataEntity("epbs_enum_val");
		String tbName =  MetadataServiceHelper.getDataEntityType(entityName).getAlias();
		if(cutEnumIds != null) {
			List<EnumValueBean> cutMembers = getEnumCache().getEnumValues(cutEnumIds);
			List<Object[]> params = new ArrayList<>(10);
			// text enums form a tree: move the cut values under the target value
			if (isTxt()) {
				Set<Long> pasteParents = new HashSet<>(10);
				Set<String> cutParents = new HashSet<>(10);
				Set<Long> deleteMemberIds = new HashSet<>(16);
				int posIndex = 1;
				for (EnumValueBean enumValueBean : cutMembers) {
					// a leaf target becomes a parent after the paste
					if(tarEnum.getLeaf()) {
						pasteParents.add(tarEnum.getId());
					}
					// Old parent ids are kept as text so they can be joined into the IN lists of
					// the leaf reset below.
					cutParents.add(String.valueOf(enumValueBean.getParentId()));
					// Cut values go after the target's current children: with a maximum sequence
					// of 5 and two cut values, posIndex gives them 6 and 7.
					Long maxDseq = getEnumCache().getMaxDseqWithParentNumber(tarEnum.getNumber());
					params.addAll(buildUpParams(enumValueBean, tarEnum.getId(), tarEnum.getLongNumber(), tarEnum.getLevel(), maxDseq, posIndex));
					posIndex++;
				}
				if (!params.isEmpty()) {
					// Placeholder order matches the arrays from buildUpParams: long number, parent
					// id, level, sequence, id.
					String upSql = "update " + tbName + " set flongnumber = ? , fparentid = ? , flevel = ? , fseq = ? where fid = ?";
					DB.executeBatch(getModelCache().getAppDBRoute(), upSql, params);
				}
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName), deleteMemberIds.toArray());
				if(!pasteParents.isEmpty()) {
					SqlBuilder sqlBuilder = new SqlBuilder();
					sqlBuilder.append("update ").append(tbName).append(" set fisleaf = '0' where ").appendIn("fid", pasteParents.toArray());
					DB.execute(getModelCache().getAppDBRoute(), sqlBuilder);
				}
				if(!cutParents.isEmpty()) {
					// former parents that have no children left become leaves
					String parentIdStr = String.join(",", cutParents);
					String sql = "update " + tbName + " set fisleaf = '1' where fid in (" + parentIdStr +") and fid not in (select T.fparentid from (select fparentid from " + tbName + " where fparentid in ( "+ parentIdStr+" )) T)";
					DB.execute(getModelCache().getAppDBRoute(), sql);
				}
			} else {
				Long posIndex = 1L;
				Long beginIndex = tarEnum.getSeq();
				for (EnumValueBean enumValueBean : cutMembers) {
					// Sequences follow the target's: with target sequence 4 and three cut values
					// they become 5, 6 and 7, and posIndex ends at 4.
					Long seq = posIndex + beginIndex;
					params.add(new Object[]{seq, enumValueBean.getId()});
					posIndex++;
				}
				if (!params.isEmpty()) {
					// shift the values after the target to make room
					String upSqlAf = "update " + tbName + " set  fseq = (fseq + ?) where  fenumitemid = ? and fseq > ?";
					// The shift runs before the placing update, since the cut values may also lie
					// after the target and would otherwise be moved off their new sequence.
					List<Object[]> paramsAf = new ArrayList<>(10);
					paramsAf.add(new Object[]{posIndex, getItemId(), tarEnum.getSeq()});
					DB.executeBatch(getModelCache().getAppDBRoute(), upSqlAf, paramsAf);
					// place the cut values right after the target
					String upSql = "update " + tbName + " set  fseq = ? where fid = ?";
					DB.executeBatch(getModelCache().getAppDBRoute(), upSql, params);
				}
			}
			// Dropping the item's cache and the entity cache makes later reads load the new tree
			// and order from the database.
			EpbsEnumCacheHelper.invalidate(getItemId());
			DynamicObjectUtils.clearEntityCache(entityName);
			writeLog(new OperationTypeInfo("enum_paste", new MultiLangEnumBridge("枚举值粘贴", "EnumPasteAction_5", "epm-epbs-business")), new MultiLangEnumBridge("编码“%s”，粘贴成功。", "EnumPasteAction_6", "epm-epbs-business", tarEnum.getNumber()));
		}
	}

	/**
	 * Reads the data type from the item's cache; only TXT enums take the tree branch of
	 * beginAction.
	 */
	private Boolean isTxt() {
		EpbsEnumCache epbsEnumCache = EpbsEnumCacheHelper.get(getModelId(), getItemId());
		EnumManDataTypeEnum dataType = epbsEnumCache.getEnum().getDataType();
		return dataType == EnumManDataTypeEnum.TXT;
	}

	/**
	 * Builds one update row per value in pre-order: the cut value first, then its descendants. For
	 * a target with long number A!B at level 2, a cut value C becomes A!B!C at level 3, and its
	 * child D becomes A!B!C!D at level 4. Rejects a long number that LongNumberUtil reports as a
	 * loop or that exceeds 2000 characters.
	 */
	protected List<Object[]> buildUpParams(EnumValueBean cutMember, long pid, String pLongNumber, int pLevel, Long maxDseq, Integer posIndex) {
		List<Object[]> params = new ArrayList<>(10);
		String longNumber = pLongNumber + "!" + cutMember.getNumber();
		if(LongNumberUtil.isLoop(longNumber)) {
			throw new KDBizException(String.format(ResManager.loadKDString("粘贴后，长编码为“%s”的枚举值存在循环引用。", "EnumPasteAction_7", "epm-epbs-business"), longNumber));
		}
		if(longNumber.length() > 2000) {
			throw new KDBizException(ResManager.loadKDString("长编码长度超过2000个字符，请检查层级是否过多。", "EnumPasteAction_8", "epm-epbs-business"));
		}
		int level = pLevel + 1;
		// A null maximum counts as 0, so the sequence is just posIndex.
		Long maxSeq = maxDseq != null ? maxDseq.longValue() : 0L;
		Long seq = maxSeq + posIndex;
		params.add(new Object[]{longNumber, pid, level, seq, cutMember.getId()});
		if(cutMember.getChildren() != null) {
			int posIndexChild = 1;
			for (EnumValueBean child : cutMember.getChildren()) {
				// every child is renumbered, so they keep their order from 1
				params.addAll(buildUpParams(child, cutMember.getId(), longNumber, level, null, posIndexChild++));
			}
		}
		return params;
	}

	@Override
	protected void afterAction() {
		super.afterAction();
		// With the key gone, a second paste fails the check in beforeAction until a new cut is
		// made.
		getView().getPageCache().remove("cutEnumIds");
	}


	@Override
	protected MultiLangEnumBridge getOpName() {
		return new MultiLangEnumBridge("粘贴", "EnumPasteAction_9", "epm-epbs-business");
	}
}

/*
 * Imports enum values from parsed workbook sheets into the model's "epbs_enum_val" records. For
 * each workbook, execute calls transEnums and then save. transEnums turns rows into EnumVO objects
 * and checks number and name uniqueness. It then assigns ids, derives parent id, long number,
 * level and sequence, validates the tree, and marks updates. A failure is written into the
 * workbook's ValidResult and returns null, which makes save do nothing. Rows go into the context's
 * list and sequence counters live in the context, so both accumulate across workbooks sharing one
 * context.
 */
package kd.epm.epbs.business.model.enumman.enumimport;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.model.enumman.enumimport.bean.EnumImportContext;
import kd.epm.epbs.business.model.enumman.enumimport.bean.EnumVO;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.BizRequire;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;

import org.jetbrains.annotations.NotNull;

public class EnumExcelImportHandler {

	public static final Log log = LogFactory.getLog(EnumExcelImportHandler.class);

	private final EnumImportContext context;

	protected EnumImportContext getContext() {
		return context;
	}


	public EnumExcelImportHandler(EnumImportContext context) {
		this.context = context;
	}

	/**
	 * Subclasses can override this cap, but transEnums throws above 10000 rows before the cap is
	 * consulted.
	 */
	protected int getMaxRowCount() {
		return 500000;
	}

	private final Set<String> saveMemberNumbers = Sets.newLinkedHashSet();

	public Set<String> getSaveMemberNumbers() {
		return saveMemberNumbers;
	}


	/**
	 * Each workbook gets a fresh ValidResult attached before conversion, so callers can read
	 * per-row errors from the workbook afterwards.
	 */
	public void execute(List<WorkBookData> workBookDataList) {
		if (workBookDataList == null || workBookDataList.isEmpty()) {

			return;
		}
		for (WorkBookData workBookData : workBookDataList) {
			ValidResult<String> valid = new ValidResult<>();
			workBookData.setValidResult(valid);
			List<EnumVO> enumVOS = transEnums(workBookData, valid);
			save(enumVOS);
		}
	}

	protected List<EnumVO> transEnums(WorkBookData workBookData, ValidResult<String> workValid) {
		EnumVoUtils voUtils = getContext().getVoUtils();
		List<EnumVO> enumVOS = getContext().getEnumExcelList();
		List<Map<Integer, String>> rows = workBookData.getRows();

		// More than 10000 rows aborts the whole import with an exception instead of collecting
		// per-row errors.
		if (rows.size() > 10000) {
			String maxRowError = ResManager.loadKDString(
				"导入数据最大支持10000条数据。", "MemberVoUtils_20", "epm-epbs-business",
				new Object[0]);
			throw new KDBizException(maxRowError);
		}

		Map<Integer, String> headMap = workBookData.getHeadMap();
		// Inverts the header map so column indexes can be looked up by header text. If two columns
		// share a header text, the later one wins.
		Map<String, Integer> _headMap = new HashMap<>(headMap.size());

		for (Map.Entry<Integer, String> entry : headMap.entrySet()) {
			_headMap.put(entry.getValue(), entry.getKey());
		}

		for (int i = 0; i < rows.size(); i++) {
			Map<Integer, String> row = rows.get(i);
			if (i >= getMaxRowCount()) {
				break;
			}
			if (row.isEmpty()) {
				continue;
			}
			// Error keys use this offset, so rows.get(0) is reported as row 4.
			final int rowIndex = i + 4;
			try {
				EnumVO enumVO = voUtils.toEnum(rowIndex, row, _headMap);
				if (enumVO != null) {
					enumVOS.add(enumVO);
				}
			} catch (Exception e) {
				workValid.setOk(false);
				workValid.getValidResultMap().put(String.valueOf(rowIndex), e.getMessage());
			}
		}


		EpbsEnumCache epbsEnumCache = EpbsEnumCacheHelper.get(context.getModelId(), context.getItemId());

		// Numbers are checked before names, and each check stops the import on its own failures.
		validNums(workValid, enumVOS, epbsEnumCache);
		if (!workValid.isOk()) {
			return null;
		}
		validNames(workValid, epbsEnumCache, enumVOS);
		if (!workValid.isOk()) {
			return null;
		}

		// Number-to-row lookup used to resolve parents inside the file. Duplicate numbers were
		// already rejected, so the merge function does not decide anything here.
		Map<String, EnumVO> enumVOMap = enumVOS.stream().collect(Collectors.toMap(
				EnumVO::getNumber,
				o -> o,
				(o1, o2) -> o1
		));

		Map<String, EnumValueBean> enumValueBeanMap = getContext().getEnumBean().getEnumValueBeanMap();

		// A number already stored keeps its stored id and is flagged as existing in the database.
		// Any other number gets a new global id. Ids must be set here because fillParent copies a
		// parent's id into its children.
		for (EnumVO _enumVo : enumVOS) {
			EnumValueBean enumValueBean = enumValueBeanMap.get(_enumVo.getNumber());
			if (enumValueBean != null) {
				_enumVo.setId(enumValueBean.getId());
				_enumVo.setDbExistFlag(true);
			} else {
				_enumVo.setId(GlobalIdUtil.genGlobalLongId());
				_enumVo.setDbExistFlag(false);
			}
		}

		for (EnumVO _enumVo : enumVOS) {
			// A fresh set per top-level call holds only the current ancestor chain for cycle
			// detection.
			fillParent(enumVOMap, enumValueBeanMap, _enumVo, workValid, new HashSet<>(enumVOS.size()));
		}
		if (!workValid.isOk()) {
			return null;
		}

		EnumTreeValidator validator = new EnumTreeValidator(enumVOS, workValid);
		validator.validate();
		if (!workValid.isOk()) {
			return null;
		}

		// Only in ADD_AND_UPDATE mode is a row whose number matches a stored value marked as an
		// update. save splits rows on this flag.
		if (MemberOperEnum.ADD_AND_UPDATE == getContext().getOperationType()) {
			for (EnumVO vo : enumVOS) {
				for (java.util.Map.Entry<String, EnumValueBean> enumValueBeanEntry : enumValueBeanMap.entrySet()) {
					EnumValueBean value = enumValueBeanEntry.getValue();
					if (value.getNumber().equals(vo.getNumber())) {
						vo.setUpdate(true);
					}
				}
			}
		}

		return workValid.isOk() ? enumVOS : null;

	}


	/**
	 * Resolves a row's parent, long number, level and dseq, first from stored values and then from
	 * other rows in the file. If the parent is another file row whose long number is not yet set,
	 * it recurses into that parent first. A number already on the current chain is reported as a
	 * circular reference.
	 */
	private void fillParent(Map<String, EnumVO> enumVOMap, Map<String, EnumValueBean> enumValueBeanMap, EnumVO enumVO,
			ValidResult<String> workValid, Set<String> processingNumbers) {
		if (processingNumbers.contains(enumVO.getNumber())) {

			workValid.setOk(false);
			workValid.getValidResultMap().put(String.valueOf(enumVO.getRowIndex()), ResManager.loadKDString("存在循环引用。", "EnumVoUtils_11", "epm-epbs-business", new Object[0]));
			return;
		}

		try {
			processingNumbers.add(enumVO.getNumber());

			// Root rows get parent 0, level 1 and dseq 0. save later replaces the dseq of new
			// roots.
			if (enumVO.isRoot()) {
				enumVO.setLongnumber(enumVO.getNumber());
				enumVO.setParentId(0L);
				enumVO.setLevel(1);

				enumVO.setDseq(0L);
			} else {
				EnumValueBean enumValueBean = enumValueBeanMap.get(enumVO.getParentNumber());
				if (enumValueBean != null) {
					enumVO.setParentId(enumValueBean.getId());
					// Example: a stored parent with long number "A!B" at level 2 and a row
					// numbered "C" give "A!B!C" at level 3.
					enumVO.setLongnumber(enumValueBean.getLongNumber() + '!' + enumVO.getNumber());
					enumVO.setLevel(enumValueBean.getLevel() + 1);
				} else {
					EnumVO parent = enumVOMap.get(enumVO.getParentNumber());
					if (parent != null) {
						if (parent.getLongnumber() == null) {

							fillParent(enumVOMap, enumValueBeanMap, parent, workValid, processingNumbers);
						}

						String longNumber = parent.getLongnumber() + '!' + enumVO.getNumber();

						// An over-long long number is recorded as an error, but the values are
						// still set so the rest of the tree can be resolved.
						if (longNumber.length() > 2000) {
							workValid.setOk(false);
							workValid.getValidResultMap().put(String.valueOf(enumVO.getRowIndex()),
									ResManager.loadKDString("长编码超过2000字符，请检查层级是否过深。",
											"EnumExcelImportHandler_1", "epm-epbs-business", new Object[0]));
						}
						enumVO.setParentId(parent.getId());
						enumVO.setLongnumber(longNumber);
						enumVO.setLevel(parent.getLevel() + 1);

						// A file parent gaining a child is no longer a leaf, and save copies that
						// flag onto the new record.
						parent.setIsLeaf(false);
					} else {
						workValid.setOk(false);
						workValid.getValidResultMap().put(String.valueOf(enumVO.getRowIndex()), ResManager.loadKDString(
								"上级不存在。", "MemberVoUtils_17", "epm-epbs-business", new Object[0]));
					}
				}

				// Counters are kept per level and start at -1, so the first row reaching level 2
				// gets dseq 0 and the next gets 1, whatever their parents.
				long seq = getContext().getDseqMap().computeIfAbsent(enumVO.getLevel(), k -> -1L) + 1L;
				enumVO.setDseq(seq);
				getContext().getDseqMap().put(enumVO.getLevel(), seq);
			}
		} finally {
			// Removing the number on exit keeps the set limited to the current chain, so siblings
			// sharing an ancestor are not taken for a cycle.
			processingNumbers.remove(enumVO.getNumber());
		}
	}




	/**
	 * A name fails if it matches the locale name of an existing value that no row updates, or
	 * appears more than once in the file. Every row carrying it is flagged.
	 */
	private void validNames(ValidResult<String> workValid, EpbsEnumCache epbsEnumCache, List<EnumVO> enumVOS) {
		Map<String, Integer> nameCountMap = new HashMap<>(128);
		Set<String> cachedNames = new HashSet<>(16);
		Set<String> numbers = enumVOS.stream().map(EnumVO::getNumber).collect(Collectors.toSet());

		EnumBean anEnum = epbsEnumCache.getEnum();
		for (java.util.Map.Entry<String, EnumValueBean> enumValueBeanEntry : anEnum.getEnumValueBeanMap().entrySet()) {
			// In ADD_AND_UPDATE mode, a stored value whose number appears in the file is about to
			// be overwritten, so its old name does not count as a clash.
			if (MemberOperEnum.ADD_AND_UPDATE != getContext().getOperationType() || !numbers.contains(enumValueBeanEntry.getKey())) {
				cachedNames.add(enumValueBeanEntry.getValue().getName().getLocaleValue());
			}
		}


		for (EnumVO vo : enumVOS) {
			String name = vo.getLocaleName();
			nameCountMap.put(name, nameCountMap.getOrDefault(name, 0) + 1);
			if (cachedNames.contains(name)) {

				workValid.setOk(false);
				workValid.getValidResultMap().put(String.valueOf(vo.getRowIndex()), ResManager.loadKDString("名称重复。", "EnumVoUtils_6", "epm-epbs-business", new Object[0]));
			}
		}

		// A second pass is needed because a row can only know a name is duplicated after all rows
		// are counted. Every row with that name is flagged, not just the later ones.
		for (EnumVO vo : enumVOS) {
			String name = vo.getLocaleName();
			int count = nameCountMap.get(name);
			if (count > 1) {
				workValid.setOk(false);
				workValid.getValidResultMap().put(String.valueOf(vo.getRowIndex()), ResManager.loadKDString("名称重复。", "EnumVoUtils_6", "epm-epbs-business", new Object[0]));
			}
		}
	}

	/**
	 * Every row sharing a duplicated number is flagged. Only numbers that are unique within the
	 * file are also checked against stored values, and not in ADD_AND_UPDATE mode, where a stored
	 * number makes the row an update.
	 */
	private void validNums(ValidResult<String> workValid, List<EnumVO> enumVOS, EpbsEnumCache epbsEnumCache) {
		Map<String, Integer> numberCountMap = new HashMap<>(128);


		for (EnumVO vo : enumVOS) {
			String number = vo.getNumber();
			numberCountMap.put(number, numberCountMap.getOrDefault(number, 0) + 1);

		}

		for (EnumVO vo : enumVOS) {
			String number = vo.getNumber();
			// Counting is finished before flagging, so the first occurrence of a duplicated number
			// is flagged too.
			int count = numberCountMap.get(number);
			if (count > 1) {
				workValid.setOk(false);
				workValid.getValidResultMap().put(String.valueOf(vo.getRowIndex()), ResManager.loadKDString("编码重复。", "EnumVoUtils_5", "epm-epbs-business", new Object[0]));
			} else {
				EnumBean anEnum = epbsEnumCache.getEnum();
				if (MemberOperEnum.ADD_AND_UPDATE != getContext().getOperationType()
						&& anEnum.getEnumValueBeanMap().containsKey(number)) {
					workValid.setOk(false);
					workValid.getValidResultMap().put(String.valueOf(vo.getRowIndex()), ResManager.loadKDString("编码重复。", "EnumVoUtils_5", "epm-epbs-business", new Object[0]));
				}
			}
		}

	}

	public void save(List<EnumVO> enumVOS) {

		// transEnums returns null on any validation failure, so a failed workbook writes nothing.
		if (enumVOS == null || enumVOS.isEmpty()) {
			return;
		}


		for (EnumVO enumVO : enumVOS) {
			enumVO.setModel(context.getModelId());
			enumVO.setEnumItemId(context.getItemId());
			enumVO.setDatatype(context.getDataType().getCode());
		}


		// Rows not marked as updates become new records, including rows whose number already
		// exists when the mode is not ADD_AND_UPDATE.
		List<EnumVO> addEnumVos = enumVOS.stream().filter(q -> q.isUpdate() == false).collect(Collectors.toList());
		List<EnumVO> updateEnumVos = enumVOS.stream().filter(q -> q.isUpdate()).collect(Collectors.toList());

		List<DynamicObject> updateEnumVoDyAllList = new ArrayList<>(16);
		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(context.getModelId());

		// Parent ids of new rows are loaded as stored records and marked non-leaf. These records
		// join the update list and are saved with it.
		List<Long> parentIds = addEnumVos.stream().filter(q -> q.getParentId() != null).map(q -> (q.getParentId())).collect(Collectors.toList());
		DynamicObject[] updateParentIds = BusinessDataServiceHelper.load(parentIds.toArray(), EntityMetadataCache.getDataEntityType(epbsModelCache.getMetaDataEntity("epbs_enum_val")));
		for (DynamicObject updateParentId : updateParentIds) {
			updateParentId.set("isleaf", 0);
		}
		updateEnumVoDyAllList.addAll(Arrays.asList(updateParentIds));


		List<DynamicObject> addEnumVoDys = new ArrayList<>(16);
		// New roots are numbered after the current maximum root dseq. Example: with a maximum of
		// 7, the first new root gets 8 and the second gets 9.
		int rootDseqIndex = 1;
		for (EnumVO enumVO : addEnumVos) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(epbsModelCache.getMetaDataEntity("epbs_enum_val"));
			dynamicObject.set("id", enumVO.getId());
			dynamicObject.set("number", enumVO.getNumber());
			dynamicObject.set("name", enumVO.getName());
			dynamicObject.set("parent", enumVO.getParentId());
			dynamicObject.set("datatype", enumVO.getDatatype());
			dynamicObject.set("isleaf", enumVO.isLeaf());

			if (!enumVO.isRoot()) {
				dynamicObject.set("dseq", enumVO.getDseq());
				dynamicObject.set("level", enumVO.getLevel());
				dynamicObject.set("longnumber", enumVO.getLongnumber());
			} else {
				Long maxDseq = context.getEpbsEnumCache().getMaxDseqWithParentNumber("");
				dynamicObject.set("dseq", maxDseq + rootDseqIndex);
				dynamicObject.set("level", 1);
				dynamicObject.set("longnumber", enumVO.getNumber());
				rootDseqIndex++;
			}

			dynamicObject.set("enable", enumVO.isEnable() ? "1" : "0");

			dynamicObject.set("model", enumVO.getModel());
			dynamicObject.set("enumitemid", enumVO.getEnumItemId());

			// The creator and modifier come from the current request's user id, which must parse
			// as a long.
			dynamicObject.set("creator", Long.parseLong(RequestContext.get().getUserId()));
			dynamicObject.set("createtime", TimeServiceHelper.now());
			dynamicObject.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
			dynamicObject.set("modifytime", TimeServiceHelper.now());


			addEnumVoDys.add(dynamicObject);
		}
		// This check also covers long numbers built from stored parents, which fillParent does not
		// length-check. Throwing here aborts before anything is written.
		for (DynamicObject addEnumVoDy : addEnumVoDys) {
			String longNumber = addEnumVoDy.getString("longnumber");

			BizRequire.isFalse(longNumber != null
					&& longNumber.length() > 2000, () -> ResManager.loadKDString("长编码长度超过2000个字符，请检查层级是否过多。", "MemberVoUtils_7",
							"epm-epbs-business", new Object[0]));
		}

		List<DynamicObject> updateEnumVoList = getUpdateList(epbsModelCache, updateEnumVos);
		updateEnumVoDyAllList.addAll(updateEnumVoList);

		// A new transaction holds both saves. New records are written before updated ones, and the
		// cache is invalidated only after both succeed. Any failure is logged, the transaction is
		// marked for rollback, and the error is rethrown as a KDBizException carrying the original
		// message.
		try (TXHandle tx = TX.requiresNew("importEnumSave")) {
			try {
				DynamicObjectUtils.save((new ArrayList<>(addEnumVoDys)));
				DynamicObjectUtils.save(new ArrayList<>(updateEnumVoDyAllList));

				EpbsEnumCacheHelper.invalidate(context.getItemId());
			} catch (Throwable ex) {
				log.error("MemberExcelImportHandler-error:", ex);
				tx.markRollback();
				throw new KDBizException(ex.getMessage());
			}
		}
	}

	/**
	 * Loads the stored records for update rows by id and copies each row's name and enable state
	 * onto them. Every loaded record gets the current user and time as modifier. Each record finds
	 * its row by a linear scan, so the cost grows with records times rows.
	 */
	@NotNull
	private List<DynamicObject> getUpdateList(EpbsModelCache epbsModelCache, List<EnumVO> updateEnumVos) {
		List<Long> upIds = updateEnumVos.stream().map(q -> q.getId()).collect(Collectors.toList());

		DynamicObject[] updateEnumValueObjCollection =
				BusinessDataServiceHelper.load(upIds.toArray(),
						EntityMetadataCache.getDataEntityType(epbsModelCache.getMetaDataEntity("epbs_enum_val")));

		List<DynamicObject> updateEnumVoDys = new ArrayList<>(16);

		for (DynamicObject enumValueObj : updateEnumValueObjCollection) {
			Long id = enumValueObj.getLong("id");

			EnumVO enumVO = updateEnumVos.stream().filter(q -> q.getId().equals(id)).findFirst().orElse(null);

			if (enumVO != null) {

				enumValueObj.set("name", enumVO.getName());
				enumValueObj.set("enable", enumVO.isEnable() ? "1" : "0");
			}

			enumValueObj.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
			enumValueObj.set("modifytime", TimeServiceHelper.now());

			updateEnumVoDys.add(enumValueObj);
		}
		return updateEnumVoDys;
	}
}

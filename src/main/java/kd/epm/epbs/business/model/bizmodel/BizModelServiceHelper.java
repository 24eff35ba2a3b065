/*
 * Static helpers for building planning models: syncing a form's dimension-priority fields,
 * validating numbers, checking dimension lists before a business domain or business model is
 * saved, creating the default business domain with its dimension references, and answering whether
 * saved data exists. The data-existence checks go through ThreadCache under keys built from the
 * domain or business model id. checkBizModelDim ties the pieces together: it compares the
 * submitted rows with the saved ones, runs reference checks on removed dimensions, and enforces
 * type uniqueness, non-empty views and the data-dependent type rule on added ones.
 * saveDefaultDomain saves the domain row first, then hands its id to addLackDimData.
 */
package kd.epm.epbs.business.model.bizmodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.domainref.BizDomainDimDeleteRefHelper;
import kd.epm.epbs.business.model.bizmodel.domainref.BizDomainRefResult;
import kd.epm.epbs.business.model.bizmodel.fah.FahService;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.business.model.view.valid.MemberSaveValidUtil;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;

public class BizModelServiceHelper {

	// 可重复添加、不做唯一性校验的维度类型
	public static final List<String> excludeDimList = Arrays.asList(DimTypeEnum.Entity.getValue(),
			DimTypeEnum.Custom.getValue(), DimTypeEnum.From.getValue(),DimTypeEnum.InternalCompany.getValue());
	/**
	 * 在模型已存在数据的情况下，可以添加的维度类型
	 */
	public static final List<String> existCubeTypeList = Arrays.asList(DimTypeEnum.Version.getValue(),
			DimTypeEnum.Custom.getValue(), DimTypeEnum.Route.getValue(), DimTypeEnum.From.getValue(), DimTypeEnum.Process.getValue()
	,DimTypeEnum.InternalCompany.getValue());

	//默认业务主体必须包含的维度类型
	public static final List<DimTypeEnum> defaultDimainDimList = Arrays.asList(DimTypeEnum.Entity, DimTypeEnum.Year,
			DimTypeEnum.Period);

	/**
	 * Rebuilds a form's hidden id list (field fieldKey + "value") and its display text (field
	 * fieldKey) from the "dimlist" entry rows. Only ids that match a row survive, in the order
	 * they had in the stored value. Example: stored value "5,9,7", no row for 9, rows named A for
	 * 5 and C for 7, needNumber true gives value "5,7" and text "1:A;3:C;". The number is the
	 * position in the stored list, so a dropped id leaves a gap.
	 */
	public static void setPriorityValue(AbstractFormPlugin plugin, String fieldKey, boolean needNumber) {
		String valueFieldKey = fieldKey + "value";
		// For "priority" the stored ids are dimension ids, so rows are matched on dimension_id;
		// for any other field they are matched on the row id.
		String field = "priority".equals(fieldKey) ? "dimension_id" : "id";

		Object value = plugin.getView().getModel().getValue(valueFieldKey);
		if (!ObjectUtils.isEmpty(value)) {
			List<String> valueList = Arrays.asList(value.toString().split(","));
			DynamicObjectCollection entryEntity = plugin.getView().getModel().getEntryEntity("dimlist");
			//防止重复
			LinkedHashMap<String, List<String>> newSelectDatas = new LinkedHashMap<>();
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject dim = (DynamicObject)entryEntity.get(i);
				String id = IDUtils.toString(dim.get(field));
				// Keyed by id, so a later row with the same id replaces an earlier one. Of the
				// stored list, only element 1 (the name) is read below.
				newSelectDatas.put(id, Arrays.asList(id, dim.get("dimname").toString(), String.valueOf(i), null, "1"));

			}
			// The split can still yield an empty list, for example when the stored value is ",",
			// and then both fields are cleared.
			if(!valueList.isEmpty()){
				StringBuilder builder = new StringBuilder();
				LinkedHashMap<String,List<String>> result = Maps.newLinkedHashMapWithExpectedSize(valueList.size());
				for (int i = 0; i < valueList.size(); i++) {
					String valueId = valueList.get(i);
					List<String> list = newSelectDatas.get(valueId);
					if(list == null || list.isEmpty()) {
						continue;
					}
					result.put(valueId,newSelectDatas.get(valueId));
					if (needNumber) {
						builder.append((i+1)).append(":").append(list.get(1));
					} else {
						builder.append(list.get(1));
					}
					builder.append(";");
				}

				plugin.getView().getModel().setValue(valueFieldKey, String.join(",", result.keySet()));
				plugin.getView().getModel().setValue(fieldKey, builder.toString());
			} else{
				plugin.getView().getModel().setValue(valueFieldKey, "");
				plugin.getView().getModel().setValue(fieldKey, "");
			}
		} else {
			plugin.getView().getModel().setValue(valueFieldKey, "");
			plugin.getView().getModel().setValue(fieldKey, "");
		}
	}

	/**
	 * 清除已存在的cube方案
	 */
	public static void clearCubes(DynamicObject[] numbers, Long modelId) {
		// A cube scheme is dropped only when OlapServiceHelper reports it exists for this model,
		// so rows whose cube was never built are passed over.
		for (DynamicObject obj : numbers) {
			String cubeName = obj.getString("cubenumber");
			if (OlapServiceHelper.isExistCube(cubeName, modelId)) {
				OlapServiceHelper.dropCubeSchemes(cubeName, modelId);
			}
		}
	}

	/**
	 * 查询建模过滤过后的维度类型
	 */
	public static List<String> queryDimTypeByRemoveList(long modelId, List<String> removieList) {
		// For a non-zero model, returns the types of status "1" dimension types in the model's
		// source app, minus the repeatable ones and minus removieList, and then appends every
		// excludeDimList type. Repeatable types are therefore always offered, even if removieList
		// names them. A model id of 0 gives an empty list.
		List<String> allList = null;
		List<String> reslist = Lists.newArrayListWithExpectedSize(16);
		if (0 != modelId) {
			String srcAppNum = ModelCacheHelper.getModel(modelId).getSrcAppNum();
			QFilter qFilter2 = new QFilter("appnumber", "=", srcAppNum).and("status", "=", "1").and("type", "not in",
					excludeDimList);
			allList = QueryServiceHelper
					.query("epbs_dimtype", "id,type",
							qFilter2.toArray())
					.stream().map(c -> c.getString("type"))
					.collect(Collectors.toList());
			reslist.addAll(allList);

			reslist.removeAll(removieList);
			reslist.addAll(excludeDimList);
		}
		return reslist;
	}

	/**
	 * Only when the format and prefix rules below pass does the keyword check in
	 * MemberSaveValidUtil run.
	 */
	public static void checkNumber(String number) {
		// The lookahead already rejects a leading underscore, and the class allows 3 to 30
		// characters in total.
		String regEx = "^(?!_)[A-Za-z0-9_.-]{3,30}$";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(number);
		// Besides the pattern's 3 to 30 characters from letters, digits, "_", "." and "-", a
		// number may not start with ".", "_" or "-" or contain "..". Keyword checks run only after
		// these pass.
		boolean rs = matcher.matches() && !number.startsWith(".") && !number.startsWith("_") && !number.startsWith("-") && !number.contains("..");
		if (!rs) {
			throw new KDBizException(ResManager.loadKDString(
					"编码长度应为3到30个字符，仅可包含半角数字、字母、点号和横线。编码不能以点号或横线开头，且点号不能连续。",
					"BizModelServiceHelper_7", "epm-epbs-business"));

		}
		MemberSaveValidUtil.checkMemberKeyWords(number);

	}

	/**
	 * Length must be 1 to 25 before any format check. Multi-model fields follow the dimension
	 * number rules; other fields must match CODE_PATTERN. Both paths end with the shared
	 * dimension-or-field number check.
	 */
	public static void checkFieldNumber(boolean isMultiModel, String number) {
		if (number.isEmpty() || number.length() > 25) {
			throw new KDBizException(ResManager
					.loadKDString("字段编码请录入1到25个字符。", "BizModelServiceHelper_13", "epm-epbs-business"));
		}
		if (isMultiModel) {
			DimensionServiceHelper.checkDimensionNumber(number);
		} else if (!CODE_PATTERN.matcher(number).matches()) {
			throw new KDBizException(ResManager.loadKDString("编码必须以字母开头，只能包含字母、数字和下划线，请修改后重试。",
					"BizModelServiceHelper_25", "epm-epbs-business"));
		}
		DimensionServiceHelper.checkDimOrFieldNumber(number);
	}

	/**
	 * Static initialisation runs before any static method is called, so declaring this below
	 * checkFieldNumber does not matter.
	 */
	private final static Pattern CODE_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");

	/**
	 * Delegates to hasDataInDb, so both share the same ThreadCache key per business model.
	 */
	public static boolean isBizModelExistDataInDb(long modelId, long bizModelId) {

		return hasDataInDb(modelId, bizModelId);
	}

	/**
	 * A domain counts as holding data if any business model in the model cache whose domain id
	 * matches has data; the loop stops at the first hit. Id 0 means an unsaved domain and returns
	 * false. The cache key holds only the domain id, not the model id.
	 */
	public static boolean isDomainExistDataInDb(long modelId, long businessDomainId) {

		return (Boolean)ThreadCache
				.get("domainExistData" + businessDomainId, () -> {
					if (0 == businessDomainId) {
						return false;
					} else {
						boolean existCube = false;
						EpbsModelCache modelCache = EpbsModelCacheHelper
								.getCacheClearThreadOnlyForBuildModel(modelId);

						for (BizModelBean bizModelBean : modelCache.getBizModelCollection()) {
							if (bizModelBean.getBizModelDomainId() != businessDomainId) {
								continue;
							}

							existCube = isBizModelExistDataInDb(modelId, bizModelBean.getId());
							if (existCube) {
								break;
							}
						}

						return existCube;
					}
				});
	}

	/**
	 * Replaces the dimension references of domain mainId with one row for each default dimension
	 * of the Entity, Year and Period types that loads from cache. Rows are numbered dseq 1, 2, 3
	 * in the order of defaultDimIds, and each row gets the dimension's default view when that
	 * view's id is non-zero.
	 */
	public static void addLackDimData(long modelId, Long mainId) {
		EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
		String metaDataEntity = modelCache.getMetaDataEntity("epbs_dimmodelref");
		List<DynamicObject> dimRefList = new ArrayList(10);
		List<Long> defaultDimIds = DefaultDimensionEnum.getDefaultDimIds(modelCache, defaultDimainDimList);
		if (!defaultDimIds.isEmpty()) {
			Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper
					.loadFromCache(modelCache.getMetaDataEntity("epbs_dimension"), "id,name,number",
							(new QFilter("id", "in", defaultDimIds)).toArray());
			List<DynamicObject> dimDys = new ArrayList(10);
			// Walking defaultDimIds instead of the loaded map keeps their order. Ids that fail to
			// load are skipped here, so dseq below stays contiguous.
			defaultDimIds.forEach((o) -> {
				DynamicObject dynamicObject = (DynamicObject)dimMap.get(o);
				if (dynamicObject != null) {
					dimDys.add(dynamicObject);
				}
			});
			if (!dimDys.isEmpty()) {
				for (int i = 0; i < dimDys.size(); ++i) {
					DynamicObject dim = (DynamicObject)dimDys.get(i);
					long dimensionId = dim.getLong("id");
					DynamicObject dimRef = DynamicObjectUtils.newDynamicObject(metaDataEntity);
					long dimRefId = GlobalIdUtil.genGlobalLongId();
					dimRef.set("id", dimRefId);
					dimRef.set("businessdomain", mainId);
					dimRef.set("dimension", dimensionId);
					dimRef.set("model", modelId);
					dimRef.set("aggoprttype", "3");
					dimRef.set("createtype", "2");
					dimRef.set("dseq", i + 1);
					DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection("dimviews");
					dimviews.clear();
					ViewBean defaultView = modelCache.getDefaultView(dimensionId);
					if (defaultView != null) {
						Long viewId = defaultView.getId();
						if (0 != viewId) {
							DynamicObject viewRef = new DynamicObject(dimviews.getDynamicObjectType());
							viewRef.set("view", viewId);
							dimviews.add(viewRef);
						}
					}

					dimRefList.add(dimRef);
				}
			}
		}

		// When no rows were built, nothing is deleted. Otherwise the delete of every existing
		// reference of the domain and the save of the new rows run together in one
		// TXUtils.required block.
		if (!dimRefList.isEmpty()) {
			TXUtils.required((txhandle) -> {
				DeleteServiceHelper.delete(metaDataEntity, (new QFilter("businessdomain", "=", mainId)).toArray());
				SaveServiceHelper.save(dimRefList.toArray(new DynamicObject[0]));
			});
		}

	}

	/**
	 * Creates the "Default_Business_Domain" row only if the model has none, so repeated calls do
	 * not add duplicates. The id is generated here so addLackDimData can attach references to it
	 * right after the save. A model id of 0 is a no-op.
	 */
	public static void saveDefaultDomain(Long modelId) {
		if (0 != modelId) {
			QFilter qFilter = (new QFilter("model", "=", modelId)).and(new QFilter("number", "=", "Default_Business_Domain"));
			String domainEntity = EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_businessdomain");
			if (!QueryServiceHelper.exists(domainEntity, qFilter.toArray())) {
				long id = GlobalIdUtil.genGlobalLongId();
				DynamicObject domain = BusinessDataServiceHelper.newDynamicObject(domainEntity);
				domain.set("id", id);
				domain.set("number", "Default_Business_Domain");
				domain.set("name", ResManager.getLocaleString("默认", "BizModelServiceHelper_24", "epm-epbs-business"));
				domain.set("model", modelId);
				domain.set("creator", UserUtils.getUserId());
				SaveServiceHelper.save(new DynamicObject[]{domain});
				addLackDimData(modelId, id);
			}
		}
	}

	/**
	 * The cube name is read from the model cache through ThreadCache, keyed by both model id and
	 * business model id.
	 */
	public static String getBizModelCube(long modelId, long bizModelId) {
		String modelCube = ThreadCache.get("Service-key:" + modelId+"|"+bizModelId, () -> {
			EpbsModelCache epbsModelCache = ModelCacheHelper.get(modelId);
			return epbsModelCache.getBizModelById(bizModelId).getCube();
		});
		return modelCube;

	}

	/**
	 * 判断是否为自定义的扩展表
	 */
	public static boolean isRdModelAndStoreByMDD(long modelId, long bizModelId) {
		// Both overloads return isExtMultiModel of the business model, found by id here and by
		// number below.
		EpbsModelCache epbsModelCache =  ModelCacheHelper.get(modelId);
		return epbsModelCache.getBizModelById(bizModelId).isExtMultiModel();
	}

	public static boolean isRdModelAndStoreByMDD(long modelId, String bizModelNumber) {
		EpbsModelCache epbsModelCache =  ModelCacheHelper.get(modelId);
		return epbsModelCache.getBizModelByNum(bizModelNumber).isExtMultiModel();
	}

	/**
	 * Only extended multi-models yield columns: the numbers of their dimensions whose MD type
	 * equals dimTypeEnum. All other models get an empty set.
	 */
	public static Set<String> getColsByDimType(long modelId, long bizModelId, MDDimTypeEnum dimTypeEnum) {
		EpbsModelCache epbsModelCache =  ModelCacheHelper.get(modelId);
		BizModelBean bmb = epbsModelCache.getBizModelById(bizModelId);
		if (bmb.isExtMultiModel()) {

			return bmb.getBizModelDimCollection().stream().filter(e->e.getMdDimType()== dimTypeEnum).map(e-> e.getNumber()).collect(Collectors.toSet());
		}
		return new HashSet<String>(16);
	}

	/**
	 * Returns false for id 0 (a model not yet saved) and for a model with no data model id.
	 * Otherwise it asks BizModelQueryServiceHelper.hasData. The cache key holds only the business
	 * model id.
	 */
	public static boolean hasDataInDb(long modelId, long bizModelId) {
		return (Boolean)ThreadCache.get("bizModelExistData" + bizModelId, () -> {
			if (0 == bizModelId) {
				return false; // 新增的时候默认无数据
			} else {
				EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
				BizModelBean bizModel = modelCache.getBizModelById(bizModelId);
				if (IDUtils.isNull(bizModel.getDataModelId())) {
					return false;
				} else {
					return BizModelQueryServiceHelper.hasData(new BizDataModelRequest(modelId, bizModelId));
				}
			}
		});
	}

	/**
	 * The business model must be saved (non-zero id) and enabled before FahService starts the
	 * initial sync. Each failed condition throws its own message.
	 */
	public static void initFahData(long modelId, long bizModelId) {
		if (bizModelId == 0L) {
			throw new KDBizException(ResManager.loadKDString("请保存后再操作。",
					"BizModelServiceHelper_22", "epm-epbs-business"));
		}
		EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
		BizModelBean bizModel = modelCache.getBizModelById(bizModelId);
		if (!bizModel.isEnable()) {
			throw new KDBizException(ResManager.loadKDString("请启用后再操作。",
					"BizModelServiceHelper_23", "epm-epbs-business"));
		}
		FahService.getInstance().doVlaInitialSync(bizModel);
	}

	/**
	 * Loads the previously saved dimensions: reference rows for a domain, relation entity rows for
	 * business model types. Any other type returns without checks. For a new record (id 0) nothing
	 * is loaded, so every row counts as added, but the data checks then return false for id 0.
	 */
	public static void checkBizModelDim(long id, long modelId, BizModelTypeEnum bizModelTypeEnum,
			DynamicObject[] dimList) {
		if (dimList == null) {
			return;
		}

		EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
		DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
		if (0 != id) {
			if (bizModelTypeEnum == BizModelTypeEnum.DOMAIN) {
				dynamicObjects = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_dimmodelref"),
						"id,dimension", (new QFilter("businessdomain", "=", id)).toArray());
			} else if(!bizModelTypeEnum.isBizModel()){
				return;
			}else{
				dynamicObjects = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_relationmodelentity"),
						"id,number,dimension,enum_id,isenable,ismetric,datatye,fieldsize", (new QFilter("bizmodel", "=", id)).toArray());
			}
		}
		// 编辑前已保存的维度与本次提交的维度
		Set<Long> oldDimIdSet = dynamicObjects.stream().map((o) -> {
			return o.getLong("dimension");
		}).collect(Collectors.toSet());
		Set<Long> dimIdSet = Arrays.stream(dimList).map((o) -> {
			return o.getLong("dimension_id");
		}).collect(Collectors.toSet());

		// Only domains must contain the Entity, Year and Period types. Only domains run reference
		// checks on removed dimensions: a dimension saved before but missing now is removed. From
		// and Route dimensions skip that check.
		if (bizModelTypeEnum == BizModelTypeEnum.DOMAIN) {
			checkDefaultDomainDimList(modelCache, dimList);

			for (Long oldDimId : oldDimIdSet) {
				if (!dimIdSet.contains(oldDimId)) {
					// 删除时，检查维度是否已经被引用
					DimensionBean dimensionBean = modelCache.getDimensionById(oldDimId);
					DimTypeEnum dimTypeEnum = dimensionBean.getDimType().getDimTypeEnum();
					// 来源维度和路由维度不做引用检查
					if (dimTypeEnum != DimTypeEnum.From && dimTypeEnum != DimTypeEnum.Route) {
						judgeRef(id, dimensionBean.getNameString(), oldDimId, modelCache);
					}

				}
			}
		}

		Set<String> dimtypeSet = new HashSet(16);
		DynamicObject[] dims = dimList;
		int dimCount = dimList.length;

		for (int index = 0; index < dimCount; ++index) {
			DynamicObject dim = dims[index];
			long dimensionId = dim.getLong("dimension_id");
			String createType = dim.getString("createtype");

			// Rows with no dimension, or with a create type other than SELECTDIM or BUSINESSDIM,
			// skip all checks below.
			if (dimensionId != 0L && (BizModelCreateTypeEnum.SELECTDIM.getValue().equals(createType)|| BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(createType))) {
				DimTypeEnum dimTypeEnum = modelCache.getDimTypeByDimensionId(dimensionId).getDimTypeEnum();
				String type = dimTypeEnum.getValue();
				// Non-repeatable types may appear once. For example, with two Year dimensions the
				// second add returns false and the save is rejected.
				if (!excludeDimList.contains(type)) {
					if (!dimtypeSet.add(type)) {
						throw new KDBizException(String.format(ResManager.loadKDString("维度类型“%s”的维度只允许有一个，请检查。",
								"BizModelServiceHelper_16", "epm-epbs-business"), dimTypeEnum.getName().getDescription()));
					}
				}
				DynamicObjectCollection dimViews = getDimViews(bizModelTypeEnum, dim);
				if(dimViews.isEmpty()) {
					throw new KDBizException(
							String.format(
									ResManager.loadKDString("维度“%s”的视图为空，请检查。",
											"BizModelDomainFormPlugin_15", "epm-epbs-business"),
									dim.getString("dimnumber")));
				}
				// Only dimensions added in this edit are checked against stored data. Once data
				// exists, only types in existCubeTypeList may be added; an added Entity or Year
				// dimension, for example, is refused.
				if (!oldDimIdSet.contains(dimensionId)) {
					boolean existData = bizModelTypeEnum.isBizModel() ? isBizModelExistDataInDb(modelId, id)
							: isDomainExistDataInDb(modelId, id);
					if (existData && !existCubeTypeList.contains(type)) {
						throw new KDBizException(ResManager.loadKDString(
								"模型数据库存在数据，只能加自定义维度、版本维度、往来组织维度、过程维度。",
								"BizModelServiceHelper_15", "epm-epbs-business"));
					}
				}

				
			}
		}

	}

	/**
	 * 获取业务模型或者主体的维度视图
	 */
	public static DynamicObjectCollection getDimViews(BizModelTypeEnum bizModelTypeEnum, DynamicObject dynamicObject) {
		// Domains keep views in "dimviews"; business models keep them in "dimmembers".
		if (bizModelTypeEnum == BizModelTypeEnum.DOMAIN) {
			return dynamicObject.getDynamicObjectCollection("dimviews");
		} else {
			return dynamicObject.getDynamicObjectCollection("dimmembers");
		}
	}

	/**
	 * Collects the descriptions of required types that no submitted row has. For example, rows of
	 * types Entity and Year only give a message naming Period. With several missing types, the
	 * order of names follows the HashSet.
	 */
	protected static void checkDefaultDomainDimList(EpbsModelCache modelCache, DynamicObject[] dimList) {
		Set<String> resultNameSet = new HashSet(4);
		List<DimTypeEnum> dimTypeList = Arrays.stream(dimList).map((dim) -> {
			return modelCache.getDimTypeByDimensionId(dim.getLong("dimension_id")).getDimTypeEnum();
		}).collect(Collectors.toList());
		Iterator dimTypeIterator = defaultDimainDimList.iterator();

		while (dimTypeIterator.hasNext()) {
			DimTypeEnum dimTypeEnum = (DimTypeEnum) dimTypeIterator.next();
			if (!dimTypeList.contains(dimTypeEnum)) {
				resultNameSet.add(dimTypeEnum.getName().getDescription());
			}
		}

		if (!resultNameSet.isEmpty()) {
			throw new KDBizException(String.format(
					ResManager
							.loadKDString(
									"业务模型需包含“主体、财年、期间”三个维度类型的关联字段，需增加“%s”维度类型的关联字段。",
									"BizModelDomainFormPlugin_3", "epm-epbs-business"),
					String.join("、", resultNameSet)));
		}

	}

	/**
	 * Id 0 (an unsaved domain) skips the check. The exception is thrown only when a reference is
	 * found and the domain is present in the model cache; the message combines the dimension name,
	 * the domain's "name(number)" and the reference text from the result.
	 */
	public static void judgeRef(Long id, String dimName, long dimension, EpbsModelCache modelCache) {
		if (id == 0) {
			return;
		}
		Long modelId = modelCache.getModel().getId();
		StringBuilder errorMsgBuf = new StringBuilder();
		BizDomainRefResult bizDomainRefResult = BizDomainDimDeleteRefHelper.getInstance(id, dimension, modelId)
				.hasRef();
		if (bizDomainRefResult.isHasRef()) {
			BizModelDomainBean bizModelDomainBean = modelCache.getBizModelDomainById(id);
			if (bizModelDomainBean != null) {
				errorMsgBuf.append(bizModelDomainBean.getNameString()).append("(")
						.append(bizModelDomainBean.getNumber()).append(")");
				String errorMsgTmp = ResManager.loadKDString(
						"维度“%1$s”已被业务模型“%2$s”的%3$s引用，不允许删除。", "BizModelDomainFormPlugin_30",
						"epm-epbs-business");

				throw new KDBizException(String.format(errorMsgTmp, dimName, errorMsgBuf, bizDomainRefResult.getMsg()));
			}
		}
	}

	/**
	 * Wraps a single view id and replaces any existing views on the reference.
	 */
	public static void addDimViews(DynamicObject dimRef, Long viewId) {
		List<Long> viewIds = new ArrayList(10);
		viewIds.add(viewId);
		addDimViews(dimRef, viewIds);
	}

	/**
	 * Clears the existing views and then adds one row per id, setting both "view" and "view_id" to
	 * it. A repeated id gives repeated rows.
	 */
	public static void addDimViews(DynamicObject dimRef, List<Long> viewIds) {
		DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection("dimviews");
		dimviews.clear();
		Iterator viewIdIterator = viewIds.iterator();

		while (viewIdIterator.hasNext()) {
			Long viewId = (Long) viewIdIterator.next();
			DynamicObject viewRef = new DynamicObject(dimviews.getDynamicObjectType());
			viewRef.set("view", viewId);
			viewRef.set("view_id", viewId);
			dimviews.add(viewRef);
		}

	}
	/**
	 * 生成业务模型的cube编码：编码截取前29位后拼接业务模型id
	 * @param bizModelId 业务模型id
	 */
	public static String getNewBizModelCubeNumber(String number, long bizModelId){
		// Example: " ABC " with id 123 gives "ABC123". A longer number is trimmed, cut to its
		// first 29 characters, and then followed by the id digits.
		String cubeNumber = number.trim();
		cubeNumber = cubeNumber.length() > 29?cubeNumber.substring(0,29):cubeNumber;
		return cubeNumber+bizModelId;
	}

}

/*
 * Saves a business domain record together with its dimension references, and pushes those
 * dimensions into every business model that belongs to the domain. beginAction first validates the
 * dimensions. Inside one transaction it then saves the domain, numbers the domain dimensions and
 * adds the consolidation dimensions. saveBizDomainDimList then reconciles both the domain
 * references and each business model's relation rows. The map dimRefMap is keyed by dimension
 * number and keeps insertion order, so its order sets the sequence of new rows. It is shared by
 * buildConsolidationDim and saveBizDomainDimList. Subclasses supply the per-model dimension limit
 * through getModelDimLimit.
 */
package kd.epm.epbs.business.model.bizmodel.action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;

import org.jetbrains.annotations.NotNull;

public abstract class DomainSaveAction extends AbstractBizModelAction {

	public DomainSaveAction(IFormView view, long modelId, @NotNull DynamicObject dynamicObject,
			DynamicObject[] dimList) {
		super(view, modelId, dynamicObject, dimList);
		// The entity key resolves to the business-domain metadata entity, so getEntityKey loads
		// domain records in beginAction.
		this.setEntityKey(getModelCache().getMetaDataEntity("epbs_businessdomain"));
	}

	@Override
	protected void beforeAction() {
		super.beforeAction();
	}

	@Override
	protected void beginAction() throws IOException {
		//保存
		DynamicObject[] dimList = getDimList();
		// Only the first record is saved, so the caller must pass a non-empty array whose first
		// element is the domain.
		DynamicObject dynamicObject = getDynamicObjects()[0];
		// The validation runs before the transaction opens, so bad dimensions fail before anything
		// is written.
		BizModelServiceHelper.checkBizModelDim(dynamicObject.getLong("id"), getModelId(), BizModelTypeEnum.DOMAIN, dimList);
		EpbsModelCache modelCache = getModelCache();
		// Everything in this lambda shares one transaction. An exception anywhere inside it,
		// including the dimension-limit check in saveBizDomainDimList, undoes the domain save and
		// all reference changes.
		TXUtils.required(txhandle -> {
			long id = dynamicObject.getLong("id");
			if (id != 0) {
				DynamicObject old = BusinessDataServiceHelper.loadSingle(getEntityKey(),
						new QFilter("id", "=", id).toArray());
				// Only switching consolidation from on to off is blocked, and only when a model of
				// this domain is synced or enabled. Switching it on passes, because the inner
				// check needs the old value to be true.
				if (!Objects.equals(dynamicObject.get("isconsolidation"), old.get("isconsolidation")) && hasEnableBizModel(id)) {
					if (old.getBoolean("isconsolidation")) {
						throw new KDBizException(ResManager.loadKDString("已经有启用过的数据模型，“合并抵销”不允许修改。",
								"DomainSaveAction_1", "epm-epbs-business", new Object[0]));
					}
				}
				dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
				dynamicObject.set("modifytime", TimeServiceHelper.now());
				// With consolidation off, the stepconsolidate field (the only field loaded) is set
				// to false on every business model of this domain.
				if (!dynamicObject.getBoolean("isconsolidation")) {
					//取消合并抵消
					DynamicObject[] load = BusinessDataServiceHelper.load(
							getModelCache().getMetaDataEntity("epbs_bizmodel"), "stepconsolidate",
							new QFilter[] { new QFilter("businessdomainid", "=", id) });
					for (DynamicObject bizModel : load) {
						bizModel.set("stepconsolidate", false);
					}
					SaveServiceHelper.save(load);
				}
			} else {
				// A new domain gets its global id before the save, so the dimension rows below can
				// point at it.
				id = GlobalIdUtil.genGlobalLongId();
				dynamicObject.set("id", id);
			}

			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			Map<String, DynamicObject> dimRefMap = new LinkedHashMap<>(16);
			// Sequence numbers start at 1, and From and Route dimensions do not advance them or
			// enter the map, though they still get businessdomain and dseq set. For example,
			// [Entity, From, Account] stores Entity=1 and Account=2, and dseq 3 passes on to
			// buildConsolidationDim.
			int dseq = 1;
			for (DynamicObject dim : dimList) {
				dim.set("businessdomain", id);
				dim.set("dseq", dseq);
				long dimId = dim.getLong("dimension_id");
				DimensionBean dimension = modelCache.getDimensionById(dimId);
				DimTypeEnum dimTypeEnum = dimension.getDimType().getDimTypeEnum();
				if (dimTypeEnum != DimTypeEnum.From && dimTypeEnum != DimTypeEnum.Route) {
					// If two dimensions share a number, the later one replaces the earlier one in
					// the map.
					dimRefMap.put(dimension.getNumber(), dim);
					dseq++;
				}
			}
			//生成合并维度并保存业务域维度
			buildConsolidationDim(getModelId(), dynamicObject, dseq, dimRefMap);
			saveBizDomainDimList(getModelCache(), id, dimRefMap);
			// The model cache is invalidated after the writes, so later cache reads see the new
			// dimensions.
			EpbsModelCacheHelper.invalidateModelKeyById(getModelId());

			// Lower-casing with the English locale keeps the app number independent of the
			// server's default locale.
			String appNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
			OperationLogUtil.writeLog(appNum, getBizEntityNumber(), OperationTypeEnum.SAVE,
					OperationMsgUtil.getSaveSucTipWithNumber(dynamicObject.getString("number")), getModelId());
		});

		// This runs after the transaction has finished. It reloads the domain's business models
		// whose enable flag is "1" and re-runs enabling so they pick up the new dimensions. A
		// failure here does not undo the domain save.
		DynamicObject[] bizModels = BusinessDataServiceHelper.load(modelCache.getMetaDataEntity("epbs_bizmodel"),
				"enable,type,id",
				new QFilter("businessdomainid", "=", dynamicObject.getLong("id")).and("enable", "=", "1").toArray());
		Map<Long, String> resultMap = getBizModelSerivce().batchEnable(true, bizModels);
		// A non-empty result map means at least one model failed, and its messages are joined with
		// no separator into a single error.
		if (!resultMap.isEmpty()) {
			throw new KDBizException(String.format(ResManager.loadKDString("同步业务模型下的模型时存在错误，%s。",
					"DomainSaveAction_2", "epm-epbs-business", new Object[0]), String.join("", resultMap.values())));
		}
	}

	/**
	 * Reconciles the domain's dimension references with dimRefMap, then updates the relation rows
	 * of each business model under the domain to match.
	 */
	public void saveBizDomainDimList(EpbsModelCache modelCache, Long mainId,
									 Map<String, DynamicObject> dimRefMap) {
		// The business model ids are captured first. When there are none, only the domain
		// references are deleted and saved.
		Set<Long> bizModelIdSet = QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_bizmodel"), "id",
				new QFilter("businessdomainid", "=", mainId).toArray()).stream().map(item -> item.getLong("id"))
				.collect(Collectors.toSet());
		// Deletes domain references whose id is no longer among the map's rows, which removes the
		// dimensions dropped from the domain.
		DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_dimmodelref"),
				new QFilter("businessdomain", "=", mainId)
						.and("id", "not in", dimRefMap.values().stream().map(item -> item.getLong("id")).collect(Collectors.toSet())).toArray());
		SaveServiceHelper.save(dimRefMap.values().toArray(new DynamicObject[0]));
		if (!bizModelIdSet.isEmpty()) {
			// Loads the dimension relation rows of every business model in this domain, including
			// their views and create type.
			DynamicObject[] dimRefs = BusinessDataServiceHelper.load(
					modelCache.getMetaDataEntity("epbs_relationmodelentity"),
					"id,bizmodel,dimension,createtype,dimmembers,dimmembers.view,isenable",
					new QFilter("bizmodel.businessdomainid", "=", mainId).toArray());
			Set<String> bizModelIdDimNumberSet = new HashSet<>(16);
			Set<Long> deleteIds = new HashSet<>(16);
			Map<Long, Set<String>> dimTypeMap = new HashMap<>(16);
			Map<Long, Integer> bizModelDimSize = new HashMap<>(16);
			for (DynamicObject dimRef : dimRefs) {
				long bizModelId = dimRef.getLong("bizmodel.id");
				String fieldNumber = dimRef.getString("number");
				String bizModelName = dimRef.getString("bizmodel.name");
				// The key "model!number" records which dimension numbers each model already has,
				// so the loop at the end adds only the missing ones.
				bizModelIdDimNumberSet.add(dimRef.getString("bizmodel_id") + "!" + dimRef.getString("number"));
				long dimId = dimRef.getLong("dimension_id");
				String createType = dimRef.getString("createtype");
				// Rows without a dimension are recorded in the key set above, but they are neither
				// counted nor reconciled.
				if (dimId != 0) {
					// Rows made by selection, by the business domain or by add-dimension count
					// toward the model's dimension limit. Consolidation rows do not count.
					if (BizModelCreateTypeEnum.SELECTDIM.getValue().equals(createType)
							|| BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(createType)
							|| BizModelCreateTypeEnum.ADDDMIN.getValue().equals(createType)) {
						Integer size = bizModelDimSize.computeIfAbsent(bizModelId, k -> 0);
						bizModelDimSize.put(bizModelId, size + 1);
					}
					String dimName = dimRef.getString("dimension.name");
					DimTypeEnum dimTypeEnum = modelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum();
					DynamicObject doMainDim = dimRefMap.get(fieldNumber);
					// The dimension is no longer in the domain. A consolidation row is queued for
					// deletion, and a business-domain row becomes a selected dimension so the
					// model keeps it. Other rows are left unchanged.
					if (doMainDim == null) {
						if (BizModelCreateTypeEnum.CONSOLIDATION.getValue().equals(createType)) {
							deleteIds.add(dimRef.getLong("id"));
						} else if (BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(createType)) {
							dimRef.set("createtype", BizModelCreateTypeEnum.SELECTDIM.getValue());
						}
					} else {
						// The row's non-zero views must be a subset of the domain's views. For
						// example, row views {A,B} against domain views {A} fail, but only when
						// the model's cube exists.
						if (BizModelCreateTypeEnum.SELECTDIM.getValue().equals(createType)
								|| BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(createType)) {
							Set<Long> doMainDimviewsSet = doMainDim
									.getDynamicObjectCollection("dimviews").stream()
									.map(item -> item.getLong("view_id")).collect(Collectors.toSet());
							Set<Long> dimviewsSet = dimRef
									.getDynamicObjectCollection("dimmembers").stream()
									.map(item -> item.getLong("view_id"))
									.filter(item -> item != 0)
									.collect(Collectors.toSet());
							if (!doMainDimviewsSet.containsAll(dimviewsSet)) {
								BizModelBean bizModelBean = modelCache.getBizModelById(bizModelId);
								if (OlapServiceHelper.isExistCube(bizModelBean.getCube(), modelCache.getModel().getId())) {
									String viewNameStr = String
											.join("、",
													dimRef.getDynamicObjectCollection("dimmembers").stream()
															.map(item -> item.getString("view.name"))
															.collect(Collectors.toSet()));
									throw new KDBizException(String.format(
											ResManager.loadKDString(
													"业务模型维度“%1$s”必须包含模型“%2$s”的维度“%3$s”的所有视图“%4$s”",
													"BizModelServiceHelper_5", "epm-epbs-business", new Object[0]),
											dimName, bizModelName, dimName, viewNameStr));
								}
							}
							// This tracks the dimension types of each model. A second dimension of
							// the same type fails unless that type is in excludeDimList.
							Set<String> dimTypes = dimTypeMap.computeIfAbsent(bizModelId, k -> new HashSet<>(16));
							if (!BizModelServiceHelper.excludeDimList.contains(dimTypeEnum.getValue()) && !dimTypes.add(dimTypeEnum.getValue())) {
								String dimtypeName = dimTypeEnum.getName().getDescription();
								throw new KDBizException(String.format(
										ResManager.loadKDString(
												"多维模型“%1$s”已经存在“%2$s”类型维度“%3$s”，同一个多维模型不允许存在多个“%4$s”类型的维度，增加“%5$s”维度失败。",
												"BizModelServiceHelper_4", "epm-epbs-business", new Object[0]),
										bizModelName, dimtypeName, dimName, dimtypeName, dimName));
							}
						} else if (!BizModelCreateTypeEnum.CONSOLIDATION.getValue().equals(createType)) {
							throw new KDBizException(String.format(
									ResManager.loadKDString(
											"模型“%1$s”已经存在编码为“%2$s”的维度，增加“%3$s”维度失败。",
											"BizModelServiceHelper_6", "epm-epbs-business", new Object[0]),
									bizModelName, dimName, dimName));
						}

						// 维度成员
						DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection(
								"dimmembers");
						// The row's views are replaced with the domain's views and the row is
						// marked as a business-domain dimension. A matching consolidation row is
						// converted in the same way.
						dimviews.clear();
                        for (DynamicObject dynamicObject : doMainDim.getDynamicObjectCollection("dimviews")) {
                            DynamicObject viewRef = dimviews.addNew();
                            viewRef.set("view", dynamicObject.get("view"));
                        }
                        dimRef.set("createtype", BizModelCreateTypeEnum.BUSINESSDIM.getValue());
					}
				}
			}
			// Updated rows are saved first, and then the consolidation rows queued above are
			// deleted.
			SaveServiceHelper.save(dimRefs);
			DeleteServiceHelper.delete(modelCache.getMetaDataEntity("epbs_relationmodelentity"),
					new QFilter[] { new QFilter("id", "in", deleteIds) });
			//修改业务模型
			List<DynamicObject> newDimList = new ArrayList<DynamicObject>(10);
			Long modelDimLimit = getModelDimLimit();
			// Each model gets every domain dimension it lacks, numbered after its current highest
			// sequence. The count includes the rows added here, so with a limit of 5 and 4 counted
			// rows, the first addition makes 5 and passes, and a second makes 6 and throws.
			for (Long bizModelId : bizModelIdSet) {
				BizModelBean bizModel = modelCache.getBizModelById(bizModelId);
				int dseq = bizModel.getMaxDimSeq();
				for(Map.Entry<String, DynamicObject> entry :dimRefMap.entrySet()) {
					// The key has the same "model!number" form as the one built in the loop above.
					if (!bizModelIdDimNumberSet.contains(bizModelId + "!" + entry.getKey())) {
						DynamicObject relationData = createRelationData(modelCache, mainId, bizModelId, entry.getValue(), ++dseq);
						int size = bizModelDimSize.computeIfAbsent(bizModelId,k -> 0 );
						size++;
						bizModelDimSize.put(bizModelId, size);
						if (size > modelDimLimit) {
							throw new KDBizException(String.format(ResManager.loadKDString("业务模型下的模型“%1$s %2$s”维度个数不允许超过%3$s个。",
									"DomainSaveAction_6", "epm-epbs-business", new Object[0]),
									bizModel.getNumber(), bizModel.getNameString(), modelDimLimit));
						}
						newDimList.add(relationData);
					}
				}
			}
			SaveServiceHelper.save(newDimList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Maximum number of dimensions a business model may hold, compared against the counted rows in
	 * saveBizDomainDimList.
	 */
	public abstract Long getModelDimLimit();
	
	/**
	 * 根据业务域维度创建业务模型的维度关系数据
	 */
	private static DynamicObject createRelationData(EpbsModelCache modelCache, Long doMainId, Long bizModelId, DynamicObject dimRef,
			int dseq) {
		// Reads the "dimension" field, which buildDimRef fills together with dimension_id.
		long dimId = dimRef.getLong("dimension");
		DimensionBean dimensionBean = modelCache.getDimensionById(dimId);
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(modelCache.getMetaDataEntity("epbs_relationmodelentity"));
		dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
		dynamicObject.set("model", modelCache.getModel().getId());
		dynamicObject.set("bizmodel", bizModelId);
		dynamicObject.set("number", dimensionBean.getNumber());
		dynamicObject.set("name", dimensionBean.getName());
		dynamicObject.set("type", RelationTypeEnum.DIMLIB.getType());
		// A row that came from consolidation stays a consolidation row in the model. Every other
		// row becomes a business-domain dimension.
		if(BizModelCreateTypeEnum.CONSOLIDATION.getValue().equals(dimRef.getString("createtype"))) {
			dynamicObject.set("createtype", BizModelCreateTypeEnum.CONSOLIDATION.getValue());
		} else {
			dynamicObject.set("createtype", BizModelCreateTypeEnum.BUSINESSDIM.getValue());
		}
		dynamicObject.set("mddimtype", MDDimTypeEnum.NORMAL.getType());
		dynamicObject.set("dimension", dimensionBean.getId());
		dynamicObject.set("datatye", BizModelErDataTypeEnum.STRING.getCode());
		dynamicObject.set("ismustinput", true);
		dynamicObject.set("ismetric", false);
		dynamicObject.set("isconnect", true);
		dynamicObject.set("businessdomainid", doMainId);
		dynamicObject.set("aggoprttype", dimRef.get("aggoprttype"));
		dynamicObject.set("dseq", dseq);
		// The domain reference's views are copied onto the new row by view reference only.
		DynamicObjectCollection cloneDimviews = dynamicObject.getDynamicObjectCollection("dimmembers");
		cloneDimviews.clear();
		for (DynamicObject dy : dimRef.getDynamicObjectCollection("dimviews")) {
			DynamicObject viewRef = cloneDimviews.addNew();
			viewRef.set("view", dy.get("view"));
		}
		return dynamicObject;
	}

	/**
	 * Each call builds a new service bound to the current model id.
	 */
	public BizModelService getBizModelSerivce() {
		return new BizModelService(getModelId());
	}
	
	/**
	 * Returns true if any domain reference of a model in this domain is synced, or else if any
	 * relation row is enabled. An id of 0 gives false.
	 */
	private boolean hasEnableBizModel(long id) {
		if (id != 0) {
			EpbsModelCache modelCache = getModelCache();
			QFilter qFilter = new QFilter("bizmodel.businessdomainid", "=", id).and("issync", "=", Boolean.TRUE);
			boolean exists = QueryServiceHelper.exists(modelCache.getMetaDataEntity("epbs_dimmodelref"), qFilter.toArray());
			if (!exists) {
				qFilter = new QFilter("bizmodel.businessdomainid", "=", id).and("isenable", "=", Boolean.TRUE);
				exists = QueryServiceHelper.exists(modelCache.getMetaDataEntity("epbs_relationmodelentity"), qFilter.toArray());
			}
			return exists;
		}
		return false;
	}
	
	//构建合并抵销所需的维度
	private void buildConsolidationDim(long modelId, DynamicObject domain, int dseq, Map<String,DynamicObject> dimRefMap) {
		// This is a no-op unless the domain's consolidation flag is set.
		long mainId = domain.getLong("id");
		if (!domain.getBoolean("isconsolidation")) {
			return;
		}
		EpbsModelCache modelCache = getModelCache();		
		List<Long> routeViewIds = new ArrayList<>(10);	
		List<DimensionBean> entityDimensionList = new ArrayList<>(16);
		Set<String> currencySet = new HashSet<>(16);
		MemberBean difMember = null;
		// Scans every dimension passed in, including From and Route, but works only on Entity
		// dimensions.
		for (DynamicObject dim : getDimList()) {
			DimensionBean entityDimension = modelCache.getDimensionById(dim.getLong("dimension_id"));					
			if(entityDimension.getDimType().getDimTypeEnum() != DimTypeEnum.Entity) {
				continue;
			}
			// An entity with no views falls back to its dimension's default view, so the list is
			// not empty for the check below.
			List<Long> viewIds = getViewIds(modelCache, dim);
			if(viewIds.isEmpty()) {
				continue;
			}
			// The group of the first view decides whether this entity takes part in consolidation.
			ViewBean viewGp = modelCache.getViewById(viewIds.get(0));
			viewGp = modelCache.getViewById(viewGp.getGroupId());
			if (!viewGp.isConsolidation()) {
				continue;
			}
			entityDimensionList.add(entityDimension);
			// The currency scan runs only until a mismatch is found. The currency set builds up
			// across entities, and a member with no default currency counts as "CNY". For example,
			// USD and no currency give {USD, CNY}, so that member is recorded.
			if (difMember == null) {
				EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, entityDimension.getId().longValue());
				for (Long viewId : viewIds) {
					for (MemberBean member : epbsMemberCache.getMembers(viewId.longValue())) {		
						MemberBean defCurrencyBean = member.getDefCurrencyBean();
						if(defCurrencyBean != null) {
							currencySet.add(defCurrencyBean.getNumber());
						} else {
							currencySet.add("CNY");
						}
						if (currencySet.size() > 1) {
							difMember = member;
							break;
						}
					}
				}
			}
			// This fails only when more than one consolidating entity exists and a currency
			// mismatch was found. A single entity with mixed currencies passes.
			if (entityDimensionList.size() > 1 && difMember != null) {
				DimensionBean dimension = modelCache.getDimensionById(difMember.getDimensionId());
				ViewBean view = modelCache.getViewById(difMember.getViewId());
				throw new KDBizException(String.format(ResManager.loadKDString(
						"主体“%1$s”和主体“%2$s”的视图组开启了合并抵销，但主体“%3$s”的视图“%4$s”的成员“%5$s”的默认币与其他主体成员的默认币不相同，多个启用合并抵销的主体视图组成员的默认币相同，业务模型才能启用合并抵销。",
						"DomainSaveAction_3", "epm-epbs-business", new Object[0]),
						entityDimensionList.get(0).getNameString(), entityDimension.getNameString(), dimension.getNameString(),view.getNameString(), difMember.getNameString()));
			}
			// Adds the paired From-entity dimension with its From-entity view at the current
			// sequence, unless the domain already has it.
			DimensionBean fromEntityDimension = modelCache.getFromEntityDimension(entityDimension.getId());
			DynamicObject dimRef = dimRefMap.get(fromEntityDimension.getNumber());
			if (dimRef == null) {
				dimRef = buildDimRef(null,modelId, mainId, fromEntityDimension.getId(), dseq,
						BizModelStorageTypeEnum.DYNAMIC_CALC.getValue(),
						BizModelCreateTypeEnum.CONSOLIDATION.getValue());
				DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection("dimviews");
				dimviews.clear();
				ViewBean fromEntityView = modelCache.getFromEntityView(viewGp);
				DynamicObject viewRef = new DynamicObject(dimviews.getDynamicObjectType());
				viewRef.set("view", fromEntityView.getId());
				viewRef.set("view_id", fromEntityView.getId());
				dimviews.add(viewRef);
				dseq++;
				dimRefMap.put(fromEntityDimension.getNumber(), dimRef);
			}
			// Collects one route view per consolidating entity, and these views go on the route
			// dimension below.
			routeViewIds.add(modelCache.getEntityRouteView(viewGp).getId());
		}
		
		// The route and process dimensions are added even when no entity's view group had
		// consolidation on, in which case no route views are added.
		DimensionBean entityRouteDimension = modelCache.getEntityRouteDimension();
		DynamicObject routeDimRef = dimRefMap.get(entityRouteDimension.getNumber());
		if (routeDimRef==null) {
			// The route row takes the current dseq, and the post-increment gives the process row
			// the next one.
			routeDimRef = buildDimRef(null, modelId, mainId, entityRouteDimension.getId(), dseq++,
				BizModelStorageTypeEnum.DYNAMIC_CALC.getValue(),
				BizModelCreateTypeEnum.CONSOLIDATION.getValue());
			dimRefMap.put(entityRouteDimension.getNumber(), routeDimRef);
		}
		BizModelServiceHelper.addDimViews(routeDimRef, routeViewIds);		

		DimensionBean processDimension = modelCache.getDimension(DimTypeEnum.Process.name());
		DynamicObject processDimRef = dimRefMap.get(processDimension.getNumber());
		// Only a newly built process row gets the default view. An existing process row keeps its
		// views.
		if (processDimRef == null) {
			processDimRef = buildDimRef(null, modelId, mainId, processDimension.getId(), dseq,
					BizModelStorageTypeEnum.DYNAMIC_CALC.getValue(),
					BizModelCreateTypeEnum.CONSOLIDATION.getValue());
			Long viewId = modelCache.getDefaultView(processDimension.getId()).getId();
			BizModelServiceHelper.addDimViews(processDimRef, viewId);
			dimRefMap.put(processDimension.getNumber(), processDimRef);
		}
	}
	
    /**
     * Fills the given row, or a new one with a global id when null, and sets both dimension and
     * dimension_id so either lookup works later.
     */
    public static DynamicObject buildDimRef(DynamicObject dimRef,long modelId, long mainId, long dimensionId, int dseq,String aggType,String createType) {
    	if (dimRef == null) {
        	EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            dimRef = DynamicObjectUtils.newDynamicObject(modelCache.getMetaDataEntity("epbs_dimmodelref"));
            dimRef.set("id", GlobalIdUtil.genGlobalLongId());
        }
    	dimRef.set("model", modelId);
        dimRef.set("businessdomain", mainId);
        dimRef.set("dimension", dimensionId);
        dimRef.set("dimension_id", dimensionId);
        dimRef.set("dseq", dseq);
        dimRef.set("aggoprttype", aggType);
        dimRef.set("createtype", createType);
        return dimRef;

    }
	
	/**
	 * Lists the view ids of a dimension reference, using the dimension's default view when the
	 * reference has none.
	 */
	private static List<Long> getViewIds(EpbsModelCache modelCache, DynamicObject dimRef){
		List<Long> viewIds = dimRef.getDynamicObjectCollection("dimviews").stream()
				.map(item -> item.getLong("view_id")).collect(Collectors.toList());
		if(viewIds.isEmpty()) {
			ViewBean defaultView = modelCache.getDefaultView(dimRef.getLong("dimension_id"));
			viewIds.add(defaultView.getId());				
		}
		return viewIds;
    }

	@Override
	protected MultiLangEnumBridge getOpName() {

		// Localized name of this operation, "save".
		return new MultiLangEnumBridge("保存", "DomainSaveAction_4", "epm-epbs-business");
	}
}

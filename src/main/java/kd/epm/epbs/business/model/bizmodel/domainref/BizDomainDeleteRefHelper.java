/*
 * Decides whether a business model domain can be deleted by running each registered
 * IBizDomainDeleteRef check in list order and returning the first result that reports a reference.
 * getInstance picks the concrete class by reflection from the configuration of the model's source
 * app, then sets id and modelId, so instances must come from getInstance for the checks to receive
 * those values. The rule list is static and shared by every instance, and nothing in this class
 * adds to it. When a check reports references but leaves no message, hasRef builds a localized one
 * naming the domain and the referencing business type.
 */
package kd.epm.epbs.business.model.bizmodel.domainref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.model.refUtils.RefUtils;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ReflectUtils;

public class BizDomainDeleteRefHelper {

	/**
	 * Shared by all instances; with an empty list hasRef always returns success.
	 */
	protected static List<IBizDomainDeleteRef> dimDeleteruleList = new ArrayList<>(10);


	private long id;

	private long modelId;

	public static BizDomainDeleteRefHelper getInstance(long id, long modelId) {
		EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
		// The model cache supplies the source app number, which selects the configured helper
		// class name.
		String clazz = ConfigurationContext.INSTANCE.loadProp(modelCache.getModel().getSrcAppNum(), AppConfigPropEnum.BIZDOMAINREF_CACHE_CLASS);
		// The configured name must denote this class or a subclass, because the result is used as
		// one.
		BizDomainDeleteRefHelper refHelper = ReflectUtils.newInstance(clazz);
		refHelper.id = id;
		refHelper.modelId = modelId;
		return refHelper;
	}

	/**
	 * Stops at the first check that reports a reference; with rules A, B and C where B reports
	 * one, B's result is returned and C never runs.
	 */
	public BizDomainRefResult hasRef() {
		for (IBizDomainDeleteRef iBizDomainDeleteRef : dimDeleteruleList) {
			BizDomainRefResult refResult = hasRef(iBizDomainDeleteRef);
			if (refResult.isHasRef()) {
				return refResult;
			}
		}
		return BizDomainRefResult.success();
	}

	public BizDomainRefResult hasRef(IBizDomainDeleteRef iBizDomainDeleteRef) {
		BizDomainRefResult bizDomainRefResult = iBizDomainDeleteRef.check(id, modelId);
		// A null result from a check counts as no reference.
		if (bizDomainRefResult != null && bizDomainRefResult.isHasRef()) {
			List<RefBean> hasRefList = bizDomainRefResult.getHasRefList();
			// A message the check set itself is kept; a message is built only when the reference
			// list is non-empty, otherwise msg stays null.
			if(bizDomainRefResult.getMsg()==null && CollectionUtils.isNotEmpty(hasRefList)){
				StringBuilder stringBuilder = new StringBuilder();
				RefBizTypeEnum refBizType = iBizDomainDeleteRef.getRefBizType();
				EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
				BizModelDomainBean bizModelDomain = modelCache.getBizModelDomainById(id);
				String tmplateStr = ResManager.loadKDString("业务模型“%1$s”被“%2$s”引用，", "BizModelDeleteRefHelper_2", "epm-epbs-business");
				String msg = bizModelDomain.getNumber() + " " + bizModelDomain.getNameString();
				String refTypeName = refBizType.getName().getLocaleString() + "";
				// buildErrorMsg writes into the builder, whose text then becomes the result's
				// message.
				RefUtils.buildErrorMsg(hasRefList, tmplateStr, msg, refTypeName, stringBuilder);
				bizDomainRefResult.setMsg(stringBuilder.toString());
			}
			return bizDomainRefResult;
		}
		return BizDomainRefResult.success();
	}
}

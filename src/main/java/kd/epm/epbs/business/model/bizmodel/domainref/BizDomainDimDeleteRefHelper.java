/*
 * Checks whether a dimension can be deleted. It runs each registered IBizDomainDimDeleteRef check
 * in list order and returns the first result that reports a reference. The flow matches the domain
 * helper: getInstance loads the configured class by reflection from the model's source app and
 * sets id, dimensionId and modelId. Every check receives all three values. The static rule list is
 * shared by all instances. When references are reported without a message, one is built that names
 * the dimension, not the domain.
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
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ReflectUtils;

public class BizDomainDimDeleteRefHelper {

	/**
	 * Shared across all instances; if it is empty, every dimension passes.
	 */
	protected static List<IBizDomainDimDeleteRef> dimDeleteruleList = new ArrayList<>(10);


	private long id;

	private long modelId;
	private long dimensionId;

	public static BizDomainDimDeleteRefHelper getInstance(long id, long dimensionId, long modelId) {
		EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
		String clazz = ConfigurationContext.INSTANCE.loadProp(modelCache.getModel().getSrcAppNum(), AppConfigPropEnum.BIZDOMAINDIMREF_CACHE_CLASS);
		// The configured class name must refer to this class or a subclass.
		BizDomainDimDeleteRefHelper refHelper = ReflectUtils.newInstance(clazz);
		refHelper.id = id;
		refHelper.modelId = modelId;
		refHelper.dimensionId= dimensionId;

		return refHelper;
	}

	/**
	 * The first result that reports a reference wins, and the remaining checks are skipped.
	 */
	public BizDomainRefResult hasRef() {
		for (IBizDomainDimDeleteRef iBizDomainDimDeleteRef : dimDeleteruleList) {
			BizDomainRefResult refResult = hasRef(iBizDomainDimDeleteRef);
			if (refResult.isHasRef()) {
				return refResult;
			}
		}
		return BizDomainRefResult.success();
	}

	public BizDomainRefResult hasRef(IBizDomainDimDeleteRef iBizDomainDimDeleteRef) {
		BizDomainRefResult bizDomainRefResult = iBizDomainDimDeleteRef.check(id, dimensionId, modelId);
		// Null from a check is treated like success.
		if (bizDomainRefResult != null && bizDomainRefResult.isHasRef()) {
			List<RefBean> hasRefList = bizDomainRefResult.getHasRefList();
			// A message only gets generated when the check left msg null and listed at least one
			// reference.
			if(bizDomainRefResult.getMsg()==null && CollectionUtils.isNotEmpty(hasRefList)){
				StringBuilder stringBuilder = new StringBuilder();
				RefBizTypeEnum refBizType = iBizDomainDimDeleteRef.getRefBizType();


				EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
				// The message describes the dimension looked up by dimensionId, not the id passed
				// to the check.
				DimensionBean dimensionBean = modelCache.getDimensionById(dimensionId);

				String tmplateStr = ResManager.loadKDString("维度“%1$s”被“%2$s”引用，", "BizModelDeleteRefHelper_3", "epm-epbs-business");
				String msg = dimensionBean.getNumber() + " " + dimensionBean.getNameString();
				String refTypeName = refBizType.getName().getLocaleString() + "";
				RefUtils.buildErrorMsg(hasRefList, tmplateStr, msg, refTypeName, stringBuilder);
				bizDomainRefResult.setMsg(stringBuilder.toString());
			}
			return bizDomainRefResult;
		}
		return BizDomainRefResult.success();
	}
}

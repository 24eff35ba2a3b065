/*
 * Job that refreshes base-data references for one view of a model dimension, and syncs base-data
 * members when that view is the default one. It reads the model, dimension and view ids from the
 * job parameters and loads the model cache for build use. It then resolves the
 * BaseDataMemberService implementation registered for the model's application type. The reference
 * update always runs before the default-view check.
 */
package kd.epm.epbs.business.model.member.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.epm.epbs.business.model.member.BaseDataMemberService;
import kd.epm.epbs.business.spi.SpiServiceFactory;
import kd.epm.epbs.business.task.AbstractEpbsTask;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.job.JobResult;

public class BaseDataMemberTask extends AbstractEpbsTask {
	@Override
	protected JobResult executeJob(RequestContext context, Map<String, Object> params) throws KDException {
		// The result is created with code "200" and returned unchanged. Any failure reaches the
		// caller only as an exception thrown from the steps below.
		JobResult jobResult = new JobResult("200");
		// The parameters must hold Long values under these keys; any other boxed type fails the
		// cast with ClassCastException.
		Long modelId = (Long) params.get("modelId");
		Long dimensionId = (Long) params.get("dimensionId");
		Long viewId = (Long) params.get("viewId");
		EpbsModelCache modelCache = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
		// The implementation is looked up by application type plus the interface's simple name, so
		// each app type can supply its own service.
		BaseDataMemberService baseDataMemberService = SpiServiceFactory.getInstance(((ModelBean) modelCache.getModel()).getAppTypeEnum(), BaseDataMemberService.class
				.getSimpleName());
		baseDataMemberService.memberRefBdUpdate(modelCache.getDimTypeByDimensionId(dimensionId), viewId);
		ViewBean view = modelCache.getViewById(viewId);
		// A non-default view gets only the reference update above; member sync runs for the
		// default view alone.
		if (view.isDefault()) {
			//基础数据成员同步
			baseDataMemberService.syncBaseDataMember(modelId, dimensionId, viewId);
		}
		return jobResult;
	}

}

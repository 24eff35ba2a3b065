/*
 * Picks the relation-data query and save implementations for a model. isRdBizMode is true when the
 * business model is not stored through MDD; in that case the RdQueryService or RdSaveService
 * family is used, otherwise the MDD services are used, and a rule flag selects the rule variants.
 * Generic saves and OLAP saves run through aspect execution services whose providers are looked up
 * by model id.
 */
package kd.epm.epbs.business.relation;

import javax.annotation.Nonnull;

import kd.epm.epbs.business.aspectservice.AspectExecuteServiceFactory;
import kd.epm.epbs.business.aspectservice.AspectServiceProvider;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.business.relation.model.RdComInfo;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class RdServiceFactory {
	
	private static final WatchLogger  logger = EpbsLogFactory.getWatchLogInstance(true,RdServiceFactory.class);
	
	public static IRdQueryService getQueryService(@Nonnull RdQueryComInfo queryComInfo){
		return isRdBizMode(queryComInfo) ? new RdQueryService() : new MDDQueryService();
	}
	
	public static IRdQueryService getQueryService(@Nonnull RdQueryComInfo queryComInfo, boolean isRule){
		return isRdBizMode(queryComInfo) ? getRuleQueryService(isRule) : new MDDQueryService();
	}

	
	private static IRdQueryService getRuleQueryService(boolean isRule) {
		return isRule ? new RuleRdQueryService() : new RdQueryService();
	}
	
	/**
	 * The returned service ignores this method's argument; each call fetches the provider using
	 * the model id of the save info passed to that call. The two methods differ only in which
	 * execute service runs.
	 */
	public static IRdSaveService getSaveService(@Nonnull RdSaveComInfo saveComInfo){
		
		return new IRdSaveService() {
			@Override
			public RdResultSave saveDataMult(RdSaveComInfo saveComInfo){
				return (RdResultSave)AspectExecuteServiceFactory.getRdSaveExecuteService()
						.executeWithAspectService(saveComInfo, AspectServiceProvider.getRdSaveServiceProvider(saveComInfo.getModelId()));
			}
			@Override
			public RdResultSave saveDataMultExt(RdSaveComInfo saveComInfo) {
				return (RdResultSave)AspectExecuteServiceFactory.getRdSaveExtExecuteService()
						.executeWithAspectService(saveComInfo, AspectServiceProvider.getRdSaveServiceProvider(saveComInfo.getModelId()));
			}
		};
	}
	
	/**
	 * The rule flag matters only in biz mode; MDD storage always gets MDDSaveService.
	 */
	public static IRdSaveService getSaveService(@Nonnull RdSaveComInfo saveComInfo, boolean isRule){
		
		return isRdBizMode(saveComInfo) ? getRuleSaveService(isRule) : new MDDSaveService();
	}

	
	private static IRdSaveService getRuleSaveService(boolean isRule) {
		return isRule ? new RdRuleSaveService() : new RdSaveService();
	}
	
	public static VerifyResult olapSave(OlapSaveParameter parameter){
		return (VerifyResult) AspectExecuteServiceFactory.getOlapSaveExecuteService().executeWithAspectService(parameter, 
				AspectServiceProvider.getOlapSaveServiceProvider(parameter.getModelId()));
	}
	
	/**
	 * Both the model id and the business model id are unboxed, so neither may be null.
	 */
	public static boolean isRdBizMode(RdComInfo comInfo){
		return !BizModelServiceHelper.isRdModelAndStoreByMDD(comInfo.getModelId().longValue(), comInfo.getBizModelId().longValue());
	}

}

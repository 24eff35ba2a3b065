/*
 * Base for services that run an integration trigger scheme between a source and a target data
 * source. startIntegrate first lets the subclass prepare the scheme and return its trigger number.
 * It then takes the target number from the subclass and the source number from the local tenant,
 * and fails early if either is empty. The trigger runs with a parameter map that subclasses can
 * fill in beforeTriggerScheme. Any exception is logged and turned into a failed IscResult.
 */
package kd.epm.epbs.business.erp.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.openapi.csty.CtsyTenantServiceHelper;
import kd.epm.epbs.common.thirdapp.isc.IscServiceHelper;
import kd.epm.epbs.common.thirdapp.isc.bean.IscResult;
import kd.epm.epbs.common.util.StringUtils;

public abstract class AbstractErpIscIntegrateService<T> implements IErpIntegrateService<T> {

	protected static final Log log = LogFactory.getLog(AbstractErpIscIntegrateService.class);

	protected abstract String getTarDataSourceNumber(T t);

	/**
	 * By default the source is the local tenant's data source number; subclasses can override
	 * this.
	 */
	protected String getSrcDataSourceNumber() {
		return CtsyTenantServiceHelper.queryLocalDsNumber();
	}

	@Override
	public IscResult startIntegrate(T t) {
		try {
			// Runs before the data source checks, so its work is already done even when a missing
			// data source ends the call with a failure.
			String triggerNum = initIntegrateModel(t);

			String tarDataSourceNumber = getTarDataSourceNumber(t);
			String srcDataSourceNumber = getSrcDataSourceNumber();

			if (StringUtils.isEmpty(srcDataSourceNumber)) {
				return IscResult
						.ofFail(String.format(ResManager.loadKDString("找不到可用的源连接信息。", "AbstractErpIscIntegrateService_1",
								"epm-epbs-business")));
			}

			if (StringUtils.isEmpty(tarDataSourceNumber)) {
				return IscResult
						.ofFail(String.format(ResManager.loadKDString("找不到可用的目标连接信息。", "AbstractErpIscIntegrateService_2",
								"epm-epbs-business")));
			}

			return executeTriggerScheme(t, triggerNum, srcDataSourceNumber, tarDataSourceNumber);
		} catch (Exception e) {
			log.error(e);
			return IscResult.ofFail(e.getMessage());
		}
	}

	/**
	 * Hook for subclasses to add trigger parameters; the default adds none, so the trigger runs
	 * with an empty map.
	 */
	protected void beforeTriggerScheme(T t, Map<String, Object> params) {
	}

	protected abstract String initIntegrateModel(T t);

	private IscResult executeTriggerScheme(T t, String tigger_number, String srcDsNumber, String tarDsNumber) {
		Map<String, Object> params = new HashMap<>(16);
		beforeTriggerScheme(t, params);
		return IscServiceHelper.executeWithRealDataSource(tigger_number, srcDsNumber, tarDsNumber, params);
	}
}

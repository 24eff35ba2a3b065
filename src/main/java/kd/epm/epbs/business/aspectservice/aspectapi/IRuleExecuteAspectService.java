/*
 * Types the aspect hooks for rule execution: the RuleExecuteParameter and the Long-keyed map that
 * RuleExecuteService returns.
 */
package kd.epm.epbs.business.aspectservice.aspectapi;

import java.util.Map;

import kd.epm.epbs.business.aspectservice.model.RuleExecuteParameter;

public interface IRuleExecuteAspectService extends IAspectService<RuleExecuteParameter, Map<Long, String>> {

    @Override
    void beforeService(RuleExecuteParameter parameter);

    @Override
    void afterService(RuleExecuteParameter parameter, Map<Long, String> result);
}

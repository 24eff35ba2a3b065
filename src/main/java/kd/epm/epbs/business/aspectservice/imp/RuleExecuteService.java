/*
 * Runs the parameter's business rules with its args through
 * RuleExecuteServiceHelper.executeRealBizRules, and returns the resulting Long-to-String map,
 * which afterService hooks receive.
 */
package kd.epm.epbs.business.aspectservice.imp;

import java.util.Map;

import kd.epm.epbs.business.aspectservice.model.RuleExecuteParameter;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;

public class RuleExecuteService extends AbstractExecuteAspectService<Map<Long, String>, RuleExecuteParameter> {

    @Override
    protected Map<Long, String> doExecuteService(RuleExecuteParameter parameter) {
        return RuleExecuteServiceHelper.executeRealBizRules(parameter.getBizRules(), parameter.getArgs());
    }
}

// Caller's stand-in: the EMR application's rule-execution micro-service, which runs one parameter set's rules through this module's RuleExecuteServiceHelper.
package kd.epm.emr.business.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.vo.RuleExecuteRequestParam;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;

public class RuleExecuteMsServiceImpl {

    /** A stored rule by its id, or a script given as content; rule categories are EMR's own and not kept here. */
    public Map<Long, String> executeBizRules(List<RuleExecuteRequestParam> params, BizRuleExecParam execParam) {
        List<Rules> rules = new ArrayList<>(params.size());
        for (RuleExecuteRequestParam param : params) {
            if (param.getRuleType() == RuleExecuteRequestParam.RuleType.SCRIPT_CONTENT_RULE) {
                rules.add(RuleUtil.createRuleScript(param.getModelId(), param.getDomainId(), param.getContent()));
            } else if (param.getRuleType() == RuleExecuteRequestParam.RuleType.SINGLE_RULE) {
                rules.add(RuleUtil.createRuleScript(param.getModelId(), param.getRuleId()));
            }
        }
        return RuleExecuteServiceHelper.executeBizRules(rules, execParam);
    }
}

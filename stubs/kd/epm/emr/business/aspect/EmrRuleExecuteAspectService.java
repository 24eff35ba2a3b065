// Caller's stand-in: the EMR application's hook around rule runs, registered in META-INF/services; it only logs the run.
package kd.epm.emr.business.aspect;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.aspectservice.model.RuleExecuteParameter;

public class EmrRuleExecuteAspectService implements IEmrRuleExecuteAspectService {
    private static final Log log = LogFactory.getLog(EmrRuleExecuteAspectService.class);

    @Override
    public void beforeService(RuleExecuteParameter parameter) {
        log.info("before rules " + parameter.getBizRules().size());
    }

    @Override
    public void afterService(RuleExecuteParameter parameter, Map<Long, String> result) {
        log.info("after rules, failed " + result);
    }
}

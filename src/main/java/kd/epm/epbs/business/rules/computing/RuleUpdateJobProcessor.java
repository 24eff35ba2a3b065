/*
 * Job processor for update-type rule jobs: it runs the shared job-graph flow of its parent after
 * marking the request's first job with the UPDATE update type.
 */
package kd.epm.epbs.business.rules.computing;

import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.RulesJobRequest;
import kd.epm.epbs.business.rules.enums.RuleJobUpdateTypeEnum;

public class RuleUpdateJobProcessor extends AbstractRuleJobProcessor {

    public RuleUpdateJobProcessor(EPDMComputeRequest request) {
        super(request);
    }


    @Override
    protected RulesJobRequest getRulesJobRequest() {
        RulesJobRequest rulesJobRequest = super.getRulesJobRequest();
        rulesJobRequest.getJobs()[0].setUpdateType(RuleJobUpdateTypeEnum.UPDATE);
        return rulesJobRequest;
    }
}

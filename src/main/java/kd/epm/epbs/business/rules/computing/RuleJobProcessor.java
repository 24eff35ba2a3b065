/*
 * Contract for objects that build and submit a rule computation, with a factory that picks the
 * insert or update processor for a numeric type code.
 */
package kd.epm.epbs.business.rules.computing;

import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeRequest;
import kd.epm.epbs.business.dataengine.schedule.bean.EPDMComputeResponse;
import kd.epm.epbs.business.rules.enums.RuleJobUpdateTypeEnum;

public interface RuleJobProcessor {
    String RULE_JOB_TYPE = "ruleJobType";

    EPDMComputeResponse process();

    /**
     * Only the INSERT type code yields an insert processor; any other value, including unknown
     * codes, gets an update processor.
     */
    static RuleJobProcessor getInstance(int type, EPDMComputeRequest request) {
        if (type == RuleJobUpdateTypeEnum.INSERT.getType()) {
            return new RuleInsertJobProcessor(request);
        } else {
            return new RuleUpdateJobProcessor(request);
        }
    }
}

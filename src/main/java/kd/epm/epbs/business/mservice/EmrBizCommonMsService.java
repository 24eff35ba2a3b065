/*
 * Interface whose four operations all have default bodies returning a new, empty
 * `EpbsOperationResult`, so an implementation overrides only the calls it supports. `share` and
 * `pcCalc` take the same inputs: model id, rule id, rule logic text and a map of extra arguments.
 */
package kd.epm.epbs.business.mservice;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface EmrBizCommonMsService {
    default EpbsOperationResult<Map<Long, List<String>>> share(long modelId, long ruleId, String ruleLogicContent, Map<String,Object> args){
        return new EpbsOperationResult();
    }

    default EpbsOperationResult<Map<Long, List<String>>> pcCalc(long modelId, long ruleId, String ruleLogicContent, Map<String,Object> args){
        return new EpbsOperationResult();
    }

    /**
     * The default ignores every id and member number and returns no data.
     */
    default EpbsOperationResult<String> getRouteDimensionMember(long modelId, long domainId, long entityDimensionId, long scenarioId, long yearId, long periodId, long fromEntityDimensionId, long entityMemberId, String fromEntityMemberNumber){
        return new EpbsOperationResult();
    }

    default EpbsOperationResult<Boolean> checkRuleParam(long modelId, long domainId, BizRuleExecParam.BizRuleExecCommonParam ruleParam){
        return new EpbsOperationResult();
    }
}

// Caller's stand-in: the EMR application's implementation of the EmrBizCommonMsService contract; share and pcCalc run the rule logic through this module's rule engine, the other calls keep their defaults.
package kd.epm.emr.business.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.mservice.EmrBizCommonMsService;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * The rule logic is EMR's JSON: a share rule {"bizModel": "BM1", "source": "Account@A1", "targets":
 * {"Account@A2": 0.6, ...}} writes each target as the source times its share; a PC-calc rule
 * {"bizModel": "BM1", "source": "Account@A1", "target": "Account@A3", "rate": 7.1} writes the target
 * as the source times the rate. Both run as one script over the caller's parameters; the data
 * answered is the business model's id with one line per target written.
 */
public class EmrBizCommonMsServiceImpl implements EmrBizCommonMsService {

    @Override
    public EpbsOperationResult<Map<Long, List<String>>> share(long modelId, long ruleId, String ruleLogicContent, Map<String, Object> args) {
        JSONObject logic = JSON.parseObject(ruleLogicContent);
        Map<String, BigDecimal> factors = new HashMap<>();
        logic.getJSONObject("targets").forEach((target, share) -> factors.put(target, new BigDecimal(share.toString())));
        return run(modelId, logic, factors, args);
    }

    @Override
    public EpbsOperationResult<Map<Long, List<String>>> pcCalc(long modelId, long ruleId, String ruleLogicContent, Map<String, Object> args) {
        JSONObject logic = JSON.parseObject(ruleLogicContent);
        return run(modelId, logic, Collections.singletonMap(logic.getString("target"), logic.getBigDecimal("rate")), args);
    }

    private EpbsOperationResult<Map<Long, List<String>>> run(long modelId, JSONObject logic, Map<String, BigDecimal> factors, Map<String, Object> args) {
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelByNum(logic.getString("bizModel"));
        String source = logic.getString("source");
        StringBuilder script = new StringBuilder();
        List<String> lines = new ArrayList<>(factors.size());
        factors.forEach((target, factor) -> {
            script.append(String.format("RUNS(SCOPE('%1$s'), C('%1$s', '%2$s') + '=' + C('%1$s', '%3$s') + '*%4$s');",
                    bizModel.getNumber(), target, source, factor.toPlainString()));
            lines.add(target + " = " + source + " * " + factor.toPlainString());
        });
        List<Rules> rules = new ArrayList<>(Collections.singletonList(RuleUtil.createRuleScript(modelId, bizModel.getBizModelDomainId(), script.toString())));
        Map<String, Object> runArgs = new HashMap<>(args);
        runArgs.put("skiplockcheck", Boolean.TRUE);
        Map<Long, String> failed = RuleExecuteServiceHelper.executeBizRules(rules, runArgs);
        if (!failed.isEmpty()) {
            return new EpbsOperationResult<>(false, String.join(";", failed.values()));
        }
        return EpbsOperationResult.successOf(Collections.singletonMap(bizModel.getId(), lines));
    }
}

/*
 * Runs a Rules set with parameters; the one-argument form supplies a fresh empty HashMap, and
 * error text defaults to RuleUtil.getErrMsg.
 */
package kd.epm.epbs.business.rules.api;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.rules.support.RuleUtil;

public interface RuleExecutor {

    void execute(final Rules rules, Map<String, Object> paramMap);

    default void execute(Rules rules){
        execute(rules,new HashMap<>());
    }

    default String getErrMsg(Throwable throwable, boolean isRuleDebug){
        return RuleUtil.getErrMsg(throwable,isRuleDebug);
    }

}

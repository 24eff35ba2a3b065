/*
 * Exposes the state a rule run works with: a settable computing context, rule function manager and
 * script executor, plus read-only model and domain ids.
 */
package kd.epm.epbs.business.rules.api;

import kd.bos.script.ScriptExecutor;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.RuleFunctionManager;

public interface IOutline {

    ComputingContext getComputingContext();

    void setComputingContext(ComputingContext computingContext);

    RuleFunctionManager getRuleFunctionManager();

    void setRuleFunctionManager(RuleFunctionManager ruleFunctionManager);

    ScriptExecutor getScriptExecutor();

    void setScriptExecutor(ScriptExecutor scriptExecutor);

    long getModelId();

    long getDomainId();
}

/*
 * Holder for a computing context, a rule function manager and a script executor, all supplied
 * through setters after construction. Model and domain ids are read through the context, so
 * setComputingContext must be called before getModelId or getDomainId.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.ScriptExecutor;
import kd.epm.epbs.business.rules.api.IOutline;

/**
 * 持有计算上下文、规则函数管理器与脚本执行器
 *
 */
public class Outline implements IOutline {

    private ComputingContext ctx;

    private RuleFunctionManager ruleFunctionManager;

    private ScriptExecutor executor;

    public ComputingContext getComputingContext() {
        return ctx;
    }

    public void setComputingContext(ComputingContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public RuleFunctionManager getRuleFunctionManager() {
        return ruleFunctionManager;
    }

    public void setRuleFunctionManager(RuleFunctionManager ruleFunctionManager) {
        this.ruleFunctionManager = ruleFunctionManager;
    }

    public ScriptExecutor getScriptExecutor() {
        return executor;
    }

    public void setScriptExecutor(ScriptExecutor executor) {
        this.executor = executor;
    }

    @Override
    public long getModelId() {
        // Unboxes the context's Long; a null id there throws NullPointerException.
        return ctx.getModelId();
    }

    @Override
    public long getDomainId() {
        return ctx.getDomainId();
    }
}

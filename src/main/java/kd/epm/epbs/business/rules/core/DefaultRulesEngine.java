/*
 * Rules engine that appends the preset scripts for the context's model to the script list supplied
 * by the base engine.
 */
package kd.epm.epbs.business.rules.core;

import java.util.List;

import kd.bos.script.ScriptInfo;
import kd.epm.epbs.business.rules.api.AbstractRulesEngine;
import kd.epm.epbs.business.rules.support.JavaScriptLoader;

public class DefaultRulesEngine extends AbstractRulesEngine {

    public DefaultRulesEngine(ComputingContext ctx) {
        super(ctx);
    }

    @Override
    protected List<ScriptInfo> getScriptInfos() {
        List<ScriptInfo> scriptInfos = super.getScriptInfos();
        // Added after the base scripts, so the presets come last in the returned list.
        scriptInfos.add(JavaScriptLoader.getPresetScripts(getRulesEngineContext().getModelId()));
        return scriptInfos;
    }

}

/*
 * Gives Rhino a LineDebugFrame for each user script and function, and none for the five preset
 * scripts listed below, so line tracing covers only user-written rule code.
 */
package kd.epm.epbs.business.rules.api;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

public class LineDebugger implements Debugger {
    private static final List<String> presetScriptNames = Arrays.asList("biz_rule.js" , "biz_dimension.js","emr_biz_rule.js",
            "biz_scale.js","global_function.js");
    @Override
    public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) {

    }

    @Override
    public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
        // The name is lowercased in a fixed locale before lookup, so Biz_Rule.js also matches;
        // returning null leaves that script without a frame.
        if (!presetScriptNames.contains(fnOrScript.getSourceName().toLowerCase(Locale.ENGLISH))){
            return new LineDebugFrame(fnOrScript.getSourceName());
        }else {
            return null;
        }
    }
}

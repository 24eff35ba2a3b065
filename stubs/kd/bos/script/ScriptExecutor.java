// Stand-in for the platform's script executor; the scripts run on Rhino (jsengine.KExecutor).
package kd.bos.script;

import java.util.function.Consumer;

import kd.bos.script.jsengine.KExecutor;

public abstract class ScriptExecutor {
    public static ScriptExecutor create() {
        return new KExecutor();
    }

    /** Keeps the set-up that begin applies to the new context. */
    public abstract void init(Consumer<ScriptContext> initializer);

    public abstract void begin();

    /** Runs the scripts in order in one scope; returns the last one's value. */
    public abstract Object exec(ScriptInfo... scripts);

    public abstract void end();

    public abstract Object getContext();
}

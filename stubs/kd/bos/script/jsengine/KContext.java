// Stand-in for the platform's Rhino context: a Rhino Context that carries the variable provider
// and the time limits of one script run.
package kd.bos.script.jsengine;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

import kd.bos.script.ScriptContext;
import kd.bos.script.VarProvider;

public class KContext extends Context implements ScriptContext {
    private VarProvider varProvider;
    private long timeout;
    private long debugTimeout;
    private long startTime = System.currentTimeMillis();
    private boolean debug;

    protected KContext(ContextFactory factory) {
        super(factory);
    }

    /** The context of this thread's running script, or null. */
    public static KContext get() {
        Context cx = Context.getCurrentContext();
        return cx instanceof KContext ? (KContext) cx : null;
    }

    @Override
    public void setVarProvider(VarProvider varProvider) {
        this.varProvider = varProvider;
    }

    @Override
    public VarProvider getVarProvider() {
        return varProvider;
    }

    /**
     * The time limits in milliseconds (the debug one applies while a debugger is attached); the
     * clock is looked at every instructionThreshold instructions. memoryLimit is not watched.
     */
    public void setLimit(long timeout, long debugTimeout, long memoryLimit, int instructionThreshold) {
        this.timeout = timeout;
        this.debugTimeout = debugTimeout;
        setInstructionObserverThreshold(instructionThreshold);
    }

    void start(boolean debug) {
        this.debug = debug;
        this.startTime = System.currentTimeMillis();
    }

    void checkTime() {
        long limit = debug ? debugTimeout : timeout;
        if (limit > 0 && System.currentTimeMillis() - startTime > limit) {
            throw new Error("Script ran longer than " + limit + " ms.");
        }
    }
}

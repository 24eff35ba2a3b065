// Stand-in for the platform's Rhino executor: begin enters a KContext with a top scope whose
// unknown global names go to the variable provider; exec evaluates the scripts in that scope.
package kd.bos.script.jsengine;

import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.function.Consumer;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeJavaMethod;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.debug.Debugger;

import kd.bos.script.ScriptContext;
import kd.bos.script.ScriptExecutor;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptInfo;
import kd.bos.script.ScriptObject;
import kd.bos.script.VarProvider;

public class KExecutor extends ScriptExecutor {
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected Context makeContext() {
            KContext cx = new KContext(this);
            cx.setWrapFactory(new KWrapFactory());
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            if (cx instanceof KContext) {
                ((KContext) cx).checkTime();
            }
        }
    };

    private Consumer<ScriptContext> initializer;
    private KContext context;
    private Scriptable scope;
    private Debugger debugger;
    private boolean stepping;
    private int decimalScale = -1;
    private RoundingMode roundingMode = RoundingMode.HALF_UP;

    @Override
    public void init(Consumer<ScriptContext> initializer) {
        this.initializer = initializer;
    }

    @Override
    public void begin() {
        context = (KContext) FACTORY.enterContext();
        context.setOptimizationLevel(-1);
        context.setGeneratingDebug(true);
        context.setLanguageVersion(Context.VERSION_ES6);
        if (initializer != null) {
            initializer.accept(context);
        }
        scope = new TopScope(context, context.getVarProvider());
        scope.put("beginBigDecimalScale", scope, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                decimalScale = args.length > 0 ? (int) Context.toNumber(args[0]) : -1;
                if (args.length > 1) {
                    roundingMode = RoundingMode.valueOf(Context.toString(args[1]).toUpperCase(Locale.ENGLISH));
                }
                return Undefined.instance;
            }
        });
    }

    /** The debugger that begin's context reports to (null for none). */
    public void attachDebug(Debugger debugger) {
        this.debugger = debugger;
        if (context != null && debugger != null) {
            context.setDebugger(debugger, null);
        }
    }

    /** Whether the run starts stepping line by line under the attached debugger. */
    public void debugStepStart(boolean stepping) {
        this.stepping = stepping;
    }

    @Override
    public Object exec(ScriptInfo... scripts) {
        context.start(debugger != null || stepping);
        Object result = null;
        for (ScriptInfo info : scripts) {
            result = context.evaluateString(scope, info.getContent(), info.getName(), 1, null);
        }
        return result instanceof Wrapper ? ((Wrapper) result).unwrap() : result instanceof Undefined ? null : result;
    }

    @Override
    public void end() {
        if (context != null && Context.getCurrentContext() == context) {
            Context.exit();
        }
        context = null;
    }

    @Override
    public Object getContext() {
        return context;
    }

    /** The global scope: a name no script defines is asked of the variable provider. */
    private static final class TopScope extends ImporterTopLevel {
        private static final long serialVersionUID = 1L;
        private final transient VarProvider varProvider;

        TopScope(Context cx, VarProvider varProvider) {
            super(cx);
            this.varProvider = varProvider;
        }

        @Override
        public Object get(String name, Scriptable start) {
            Object v = super.get(name, start);
            // Rhino looks up the prototypes of its Java wrappers by their class names (JavaPackage
            // ...); those are its own, not names a script uses.
            if (v == NOT_FOUND && varProvider != null && !name.startsWith("Java")) {
                Object o = varProvider.get(name, null);
                if (o != null) {
                    return Context.getCurrentContext().getWrapFactory().wrap(Context.getCurrentContext(), this, o, null);
                }
            }
            return v;
        }
    }

    /** Wraps Java objects so that ScriptObject's undefined members and ScriptFunction parameters work. */
    private static final class KWrapFactory extends WrapFactory {
        @Override
        public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
            return new KJavaObject(scope, javaObject, staticType);
        }
    }

    private static final class KJavaObject extends NativeJavaObject {
        private static final long serialVersionUID = 1L;

        KJavaObject(Scriptable scope, Object javaObject, Class<?> staticType) {
            super(scope, javaObject, staticType);
        }

        @Override
        public Object get(String name, Scriptable start) {
            Object v = super.get(name, start);
            if (v instanceof NativeJavaMethod) {
                return new KMethod((Function) v, javaObject.getClass(), name);
            }
            if (v == NOT_FOUND && javaObject instanceof ScriptObject) {
                return wrap(((ScriptObject) javaObject).__getUndefinedProperty(name));
            }
            return v;
        }

        @Override
        public Object get(int index, Scriptable start) {
            if (javaObject instanceof ScriptObject) {
                return wrap(((ScriptObject) javaObject).__getUndefinedElement(index));
            }
            return super.get(index, start);
        }

        private Object wrap(Object o) {
            Context cx = Context.getCurrentContext();
            return o == null ? null : cx.getWrapFactory().wrap(cx, getParentScope(), o, null);
        }
    }

    /** A Java method: script functions given where the method takes a ScriptFunction are turned into one. */
    private static final class KMethod extends BaseFunction {
        private static final long serialVersionUID = 1L;
        private final Function method;
        private final Class<?> type;
        private final String name;

        KMethod(Function method, Class<?> type, String name) {
            this.method = method;
            this.type = type;
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Object[] a = args.clone();
            for (int i = 0; i < a.length; i++) {
                if (a[i] instanceof Function && !(a[i] instanceof Wrapper) && takesScriptFunction(i)) {
                    Function fn = (Function) a[i];
                    Scriptable top = scope;
                    ScriptFunction sf = callArgs -> {
                        Context c = Context.getCurrentContext();
                        Object[] js = new Object[callArgs == null ? 0 : callArgs.length];
                        for (int j = 0; j < js.length; j++) {
                            js[j] = c.getWrapFactory().wrap(c, top, callArgs[j], null);
                        }
                        Object r = fn.call(c, top, top, js);
                        return r instanceof Wrapper ? ((Wrapper) r).unwrap() : r instanceof Undefined ? null : r;
                    };
                    a[i] = cx.getWrapFactory().wrap(cx, scope, sf, ScriptFunction.class);
                }
            }
            return method.call(cx, scope, thisObj, a);
        }

        private boolean takesScriptFunction(int index) {
            for (Method m : type.getMethods()) {
                if (m.getName().equals(name) && index < m.getParameterCount() && m.getParameterTypes()[index] == ScriptFunction.class) {
                    return true;
                }
            }
            return false;
        }
    }
}

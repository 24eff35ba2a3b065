/*
 * Dimension node bound to a computing context that Rhino scripts can call like a function. A call
 * with exactly one argument returns the base node's undefined-element lookup for it. create builds
 * the node and then wraps it in an audit-event proxy using the same constructor arguments, and
 * getPropBean reads cached property data keyed by the model id and the dimension number.
 */
package kd.epm.epbs.business.rules.core;

import kd.bos.script.annotations.KSObject;
import kd.epm.epbs.business.rules.api.IOutline;
import kd.epm.epbs.business.rules.support.log.AuditLogHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * 脚本维度
 *
 */
@KSObject
public class ScriptDimension extends ScriptNode implements Callable {

    private final ComputingContext ctx;

    public ScriptDimension(String number, ComputingContext ctx){
        super(number);
        this.ctx = ctx;
    }

    public static ScriptDimension create(String number, ComputingContext ctx) {
        ScriptDimension dimension = new ScriptDimension(number, ctx);
        // The plain instance is built first and the proxied result is cast back to
        // ScriptDimension.
        return (ScriptDimension) AuditLogHelper.proxyWithAuditEvent(dimension,
                new Class[] {String.class, ComputingContext.class}, new Object[] {number, ctx});
    }

    @Override
        protected IOutline getOutline() {
        return ctx.getOutline();
    }

    @Override
    public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calls with no arguments or more than one return null instead of failing.
        if (args == null || args.length != 1){
            return null;
        }
        return __getUndefinedElement(args[0]);
    }

    public EpbsPropCache getPropBean(){

        Long modelId = ctx.getModelId();

        return EpbsPropCacheHelper.get(modelId, getNumber());
    }
}

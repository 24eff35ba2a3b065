/*
 * Resolves script variables for the rule engine: only "$rulefunction" is recognised, and it
 * returns a proxy of the rule function manager class built with the computing context as its
 * constructor argument. The proxy sends calls through an interceptor keyed by method name; "clear"
 * and "runs" pass through the parameter validation handler before and after the real call, while
 * other methods go straight through. The proxy is cached in a field, so lookups after the first
 * return the same instance. Subclasses can change the handlers or the proxied class by overriding
 * createMethodHandlerMap or getRuleFunctionManagerClass.
 */
package kd.epm.epbs.business.rules.core;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.VarProvider;
import kd.epm.epbs.business.rules.api.RuleFunction;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.proxy.Interceptor;
import kd.epm.epbs.business.rules.support.proxy.MethodHandler;
import kd.epm.epbs.business.rules.support.proxy.ParameterValidateMethodHandler;
import kd.epm.epbs.business.rules.support.proxy.RuleProxyHelper;

/**
 * 规则变量提供者
 */
public class RuleVarProvider implements VarProvider {

    private static final Log LOG = LogFactory.getLog(RuleVarProvider.class);
    /**
     * Null until the first "$rulefunction" lookup builds the proxy; if a caller sets it first, no
     * proxy is built.
     */
    private RuleFunction ruleFunctionManager;
    private ComputingContext ctx;

    public RuleVarProvider(ComputingContext ctx) {
        this.ctx = ctx;
    }

    public ComputingContext getCtx() {
        return ctx;
    }

    public RuleFunction getRuleFunctionManager() {
        return ruleFunctionManager;
    }

    public void setRuleFunctionManager(RuleFunction ruleFunctionManager) {
        this.ruleFunctionManager = ruleFunctionManager;
    }

    private Interceptor getInterceptor(Map<String, List<MethodHandler>> methodHandlerMap) {
        return new Interceptor() {
            @Override
            public Object intercept(Object proxy, Method method, Object[] args, Callable<?> callable) throws Exception {
                // Handlers are matched by method name only, so all overloads of a name share them.
                if (methodHandlerMap.containsKey(method.getName())) {
                    List<MethodHandler> methodHandlers = methodHandlerMap.get(method.getName());

                    // allMatch stops at the first handler whose beforeExecute returns false; the
                    // target is then not called and intercept returns null.
                    if (methodHandlers.stream().allMatch(methodHandler -> methodHandler.beforeExecute(proxy, method, args))) {

                        Object result = callable.call();

                        // afterExecute runs only when the call returns normally; an exception from
                        // the call skips it.
                        methodHandlers.forEach(methodHandler -> methodHandler.afterExecute(proxy, method, args));

                        return result;
                    }
                } else {
                    return callable.call();
                }
                return null;
            }
        };
    }

    @Override
    public Object get(String name, Object arg) {
        if (name != null) {
            // Any other name, null included, throws RuleException with the name in the message;
            // arg is ignored.
            if ("$rulefunction".equals(name)) {
                return createRuleFunctionManager();
            }
        }

        throw new RuleException(String.format(ResManager.loadKDString("变量或函数“%s”不存在。", "RuleVarProvider_1", "epm-epbs-business", new Object[0]), name));
    }

    protected RuleFunction createRuleFunctionManager() {
        if (getRuleFunctionManager() == null) {

            Interceptor interceptor = createInterceptor(createMethodHandlerMap());

            try {
                // The constructor signature handed to the proxy helper uses the runtime class of
                // the context.
                setRuleFunctionManager(
                        RuleProxyHelper.createProxy(getRuleFunctionManagerClass(),
                                new Class[]{
                                        getCtx().getClass()
                                }, new Object[]{
                                        getCtx()
                                }, interceptor)
                );
            } catch (Exception ex) {
                LOG.error("创建RuleFunctionManager代理异常", ex);
                // Failures are logged and rethrown as KDBizException carrying only the original
                // message.
                throw new KDBizException(ex.getMessage());
            }
        }
        return getRuleFunctionManager();
    }

    protected Map<String, List<MethodHandler>> createMethodHandlerMap() {
        Map<String, List<MethodHandler>> methodHandlerMap = new HashMap();
        // Both names share the same single handler instance.
        methodHandlerMap.put("clear", Collections.singletonList(ParameterValidateMethodHandler.getInstance()));
        methodHandlerMap.put("runs", Collections.singletonList(ParameterValidateMethodHandler.getInstance()));
        return methodHandlerMap;
    }

    private Interceptor createInterceptor(Map<String, List<MethodHandler>> methodHandlerMap) {
        return getInterceptor(methodHandlerMap);
    }

    protected Class<? extends RuleFunction> getRuleFunctionManagerClass() {
        return RuleFunctionManager.class;
    }
}

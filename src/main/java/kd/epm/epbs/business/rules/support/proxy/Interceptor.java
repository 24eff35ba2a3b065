/*
 * A proxy calls this with its target, method, arguments and a callable that runs the original
 * body.
 */
package kd.epm.epbs.business.rules.support.proxy;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

@FunctionalInterface
public interface Interceptor {
    Object intercept(Object instance, Method method, Object[] args, Callable<?> superCall) throws Exception;
}

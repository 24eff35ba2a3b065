/*
 * Builds a runtime subclass of a given class with ByteBuddy. Every method whose name matches a
 * public method of the class, except those declared by Object, is sent through an Interceptor.
 * MethodHandlerAdapter binds the proxy instance, the reflected method, the arguments and a
 * callable for the original body, then hands them to the interceptor. The interceptor decides
 * whether calling superCall runs the original. The generated class is loaded in the target's class
 * loader and instantiated at once.
 */
package kd.epm.epbs.business.rules.support.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.implementation.bind.annotation.This;
import net.bytebuddy.matcher.ElementMatchers;

public class RuleProxyHelper {

    /**
     * Needs a constructor with no arguments. Each call generates and loads a new subclass.
     */
    public static <T> T createProxy(Class<T> clazz, Interceptor interceptor) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        return new ByteBuddy()
                .subclass(clazz)
                .method(ElementMatchers.namedOneOf(Arrays.stream(clazz.getMethods())
                                .map(Method::getName).toArray(String[]::new))
                        .and(ElementMatchers.not(ElementMatchers.isDeclaredBy(Object.class))))
                .intercept(MethodDelegation.to(new MethodHandlerAdapter(interceptor)))
                .make()
                .load(clazz.getClassLoader())
                .getLoaded()
                .getDeclaredConstructor()
                .newInstance();
    }

    /**
     * params chooses the constructor and args are passed to it, so their counts and types must
     * line up.
     */
    public static <T> T createProxy(Class<T> clazz, Class<?>[] params, Object[] args, Interceptor interceptor) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        return new ByteBuddy()
                .subclass(clazz)
                .method(ElementMatchers.namedOneOf(Arrays.stream(clazz.getMethods())
                                .map(Method::getName).toArray(String[]::new))
                        .and(ElementMatchers.not(ElementMatchers.isDeclaredBy(Object.class))))
                .intercept(MethodDelegation.to(new MethodHandlerAdapter(interceptor)))
                .make()
                .load(clazz.getClassLoader())
                .getLoaded()
                .getDeclaredConstructor(params)
                .newInstance(args);
    }

    /**
     * Adapter class to bridge the Interceptor functionality to the MethodDelegation requirement.
     */
    public static class MethodHandlerAdapter {

        /**
         * Shared by every intercepted method of the proxy built with this adapter.
         */
        private final Interceptor interceptor;

        public MethodHandlerAdapter(Interceptor interceptor) {
            this.interceptor = interceptor;
        }

        @RuntimeType
        public Object intercept(@This Object instance,
                                @Origin Method method,
                                @AllArguments Object[] args,
                                @SuperCall Callable<?> superCall) throws Exception {
            // Use the interceptor to either proceed with the collaborating method or another implementation.
            return interceptor.intercept(instance, method, args, superCall);
        }

    }
}

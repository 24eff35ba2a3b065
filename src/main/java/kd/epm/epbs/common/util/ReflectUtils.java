/*
 * Loads classes by name through the thread's context class loader, creates instances of them, and
 * calls methods matched by name and argument types up the class hierarchy. When a class cannot be
 * loaded, getClazz returns null, while newInstance and invokeMethod throw KDBizException.
 */
package kd.epm.epbs.common.util;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ReflectUtils {

    private static final Log log = LogFactory.getLog(ReflectUtils.class);

    /**
     * The class of the given name, not initialized, or null when it cannot be loaded.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClazz(String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            // Passing false leaves the class uninitialized, so its static initializers run only on
            // first use.
            return (Class<T>) Class.forName(className, false, getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            // A LinkageError is also treated as not found.
            log.warn("class not found: " + className, e);
            return null;
        }
    }

    /**
     * A new instance of the named class, through its no-argument constructor.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        Class<T> clazz = getClazz(className);
        if (clazz == null) {
            throw new KDBizException("class not found: " + className);
        }
        try {
            // A class without a no-argument constructor fails here and is wrapped as
            // KDBizException.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("can not create instance of " + className + ": " + e);
        }
    }

    /**
     * Calls the object's method of the name that takes the arguments (a primitive parameter takes
     * its boxed value), public or declared on the object's class or a superclass; returns what it
     * returns.
     */
    public static Object invokeMethod(Object obj, String methodName, Object... args) {
        // A null argument array is treated as no arguments.
        Object[] params = args == null ? new Object[0] : args;
        // Subclasses are searched first, so an override is found before the method it overrides.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), params)) {
                    try {
                        // This lets private and protected methods be called.
                        method.setAccessible(true);
                        return method.invoke(obj, params);
                    } catch (InvocationTargetException e) {
                        throw new KDBizException(methodName + ": " + e.getTargetException());
                    } catch (ReflectiveOperationException e) {
                        throw new KDBizException(methodName + ": " + e);
                    }
                }
            }
        }
        throw new KDBizException("method not found: " + obj.getClass().getName() + "." + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A primitive parameter is checked against its wrapper, e.g. int against Integer.
            Class<?> type = types[i].isPrimitive() ? MethodType.methodType(types[i]).wrap().returnType() : types[i];
            // A null argument fits any reference parameter but no primitive one.
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    static ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's loader when the thread has no context loader.
        return loader != null ? loader : ReflectUtils.class.getClassLoader();
    }
}

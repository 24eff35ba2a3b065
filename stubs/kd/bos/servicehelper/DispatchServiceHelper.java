// Stand-in for the platform's micro-service dispatcher: looks the service up in the registrations
// (services.properties files on the class path: the module's, and the stand-ins' in host/;
// "<appId>.<serviceName>=<class>"), creates it once,
// and calls the named method in the same process.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import org.apache.commons.lang3.ClassUtils;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static Properties registry;

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        // The cloudId argument is ignored here; only appId picks the registration.
        return invoke(appId, serviceName, methodName, args);
    }

    public static <T> T invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... args) {
        String[] parts = factoryQualifiedPrefix.split("\\.");
        String app = parts.length >= 3 ? parts[2] : appId;
        return invoke(app, serviceName, methodName, args);
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            Properties all = new Properties();
            try {
                for (String name : new String[]{"services.properties", "host/services.properties"}) {
                    for (URL url : Collections.list(DispatchServiceHelper.class.getClassLoader().getResources(name))) {
                        try (InputStream in = url.openStream()) {
                            all.load(in);
                        }
                    }
                }
            } catch (IOException e) {
                throw new KDException(e);
            }
            registry = all;
        }
        return registry;
    }

    public static Object lookup(String appId, String serviceName) {
        String key = appId + "." + serviceName;
        String className = registry().getProperty(key);
        if (className == null) {
            throw new KDBizException(String.format("Service %s of app %s is not deployed.", serviceName, appId));
        }
        return SERVICES.computeIfAbsent(className, n -> {
            try {
                return Class.forName(n).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T invoke(String appId, String serviceName, String methodName, Object... args) {
        Object service = lookup(appId, serviceName);
        Object[] values = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), values)) {
                try {
                    return (T) m.invoke(service, values);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(cause);
                } catch (IllegalAccessException e) {
                    throw new KDException(e);
                }
            }
        }
        throw new KDBizException(String.format("Service %s has no method %s for these arguments.", serviceName, methodName));
    }

    private static boolean accepts(Class<?>[] types, Object[] values) {
        if (types.length != values.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (values[i] != null && !ClassUtils.isAssignable(values[i].getClass(), types[i], true)) {
                return false;
            }
        }
        return true;
    }
}

package kd.epm.epbs.common.configuration.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.util.ReflectUtils;

/**
 * One instance per register class, so that each register's per-application results are kept.
 */
public class PropRegisterFactory {

    private static final Map<Class<?>, IPropRegister<?>> INSTANCES = new ConcurrentHashMap<>(16);

    public static <T extends IPropRegister<?>> T createInstance(Class<T> clazz) {
        return clazz.cast(INSTANCES.computeIfAbsent(clazz, k -> (IPropRegister<?>) ReflectUtils.newInstance(k.getName())));
    }
}

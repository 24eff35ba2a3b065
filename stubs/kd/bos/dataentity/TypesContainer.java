// Stand-in for the platform's type container: one instance per class name, created on first use.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T> T getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance == null) {
            try {
                instance = Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException(e);
            }
            SINGLETONS.put(className, instance);
        }
        return (T) instance;
    }
}

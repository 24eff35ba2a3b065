package kd.epm.epbs.common.util;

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
            return (Class<T>) Class.forName(className, false, getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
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
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("can not create instance of " + className + ": " + e);
        }
    }

    static ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ReflectUtils.class.getClassLoader();
    }
}

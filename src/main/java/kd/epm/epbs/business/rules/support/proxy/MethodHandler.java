package kd.epm.epbs.business.rules.support.proxy;

import java.lang.reflect.Method;

/**
 * Both hooks default to true, so an implementation overrides only the phase it needs to check.
 */
public interface MethodHandler {

    /**
     * 方法执行前
     * @param instance 实例
     * @param method 方法
     * @param args 参数
     * @return 是否继续执行
     */
    default boolean beforeExecute(Object instance, Method method, Object[] args) {
        return true;
    }

    /**
     * 方法执行后
     * @param instance 实例
     * @param method 方法
     * @param args 参数
     * @return 是否继续执行
     */
    default boolean afterExecute(Object instance, Method method, Object[] args) {
        return true;
    }
}

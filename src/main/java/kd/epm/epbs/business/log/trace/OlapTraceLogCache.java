/*
 * Static facade over ThreadCache where every method prepends the same prefix, so callers pass the
 * bare key. For example, put("a", v) stores v under "OlapTraceLogCache.a", and get("a") reads it
 * back.
 */
package kd.epm.epbs.business.log.trace;

import kd.bos.cache.ThreadCache;

/**
 * 多维追溯日志缓存：请求线程内有效，键加前缀以免与线程缓存中的其他数据冲突
 */
public class OlapTraceLogCache {

    private static final String PREFIX = "OlapTraceLogCache.";

    public static boolean exists(String key) {
        return ThreadCache.exists(PREFIX + key);
    }

    public static Object get(String key) {
        return ThreadCache.get(PREFIX + key);
    }

    public static void put(String key, Object value) {
        ThreadCache.put(PREFIX + key, value);
    }

    public static void remove(String key) {
        ThreadCache.remove(PREFIX + key);
    }
}

/*
 * Keeps a key/value map per thread: a thread-local built with the no-arg constructor as its
 * factory holds each thread's instance, and current() returns it. The static get, put, exists and
 * remove methods all work on that thread's map, so values written on one thread are not seen on
 * another. The loader-based get fills a missing key on demand. close() only clears the map; the
 * instance stays bound to the thread.
 */
package kd.epm.epbs.business.rules.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheLoader;
import kd.bos.context.RequestContext;
import kd.bos.util.ThreadLocals;

public class TraceLogCache  implements AutoCloseable {
    private static final ThreadLocal<TraceLogCache> logThreadLocals = ThreadLocals.create(TraceLogCache::new);
    private final Map<Object, Object> map;
    private final RequestContext ctx;

    public TraceLogCache() {
        this.map = new ConcurrentHashMap<>();
        this.ctx = RequestContext.get();
    }

    public static TraceLogCache current() {
        return logThreadLocals.get();
    }
    /**
     * 获取当前线程中的缓存具体数据
     */
    public static <T> T get(Object key) {
        return (T) current().map.get(key);
    }

    /**
     * 把数据设置到当前线程的临时缓存中
     *
     * @param key   缓存的key，后续通过此key读取
     * @param value 读取到的缓存
     */
    public static void put(Object key, Object value) {
        current().map.put(key, value);
    }

    /**
     * 判断当前线程的缓存中是否存在对应的key
     */
    public static boolean exists(Object key) {
        return current().map.containsKey(key);
    }

    @Override
    public void close() throws Exception {
        //清空缓存
        saveBeforeDestoryCache();
    }

    public static <T> T get(Object key, CacheLoader<T> loader) {
        return get(key, loader, true);
    }

    public static <T> T get(Object key, CacheLoader<T> loader, boolean putToCache) {
        // A stored null and a missing key look the same here, so either case runs the loader.
        T value = (T) current().map.get(key);
        if (value == null) {
            value = (T) loader.load();
            // A null from the loader is never cached, so the next call runs the loader again; with
            // putToCache false, even a non-null result is returned without being stored.
            if (value != null && putToCache) {
                put(key, value);
            }
        }
        return value;
    }
    /**
     * 删除当前线程缓存中指定key的value
     *
     * @see #put(Object, Object)
     */
    public static void remove(Object key) {
        current().map.remove(key);
    }

    private void saveBeforeDestoryCache(){
        // Clears the entries but does not remove the thread-local, so a later current() on this
        // thread returns the same, now empty, instance.
        this.map.clear();
    }
}

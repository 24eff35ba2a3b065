package kd.epm.epbs.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times at which shared data changed, by key. A cache that copies the data compares its copy's
 * time with the time kept here to tell whether the copy is stale.
 */
public class SyncCacheUtil {

    private static final Map<String, Long> TIMES = new ConcurrentHashMap<>(64);

    /**
     * Records that the data of the key changed now.
     */
    public static void updateAppCacheTime(String key) {
        TIMES.merge(key, System.currentTimeMillis(), (old, now) -> Math.max(old + 1, now));
    }

    /**
     * When the data of the key last changed; 0 when it never did.
     */
    public static long getAppCacheTime(String key) {
        return TIMES.getOrDefault(key, 0L);
    }
}

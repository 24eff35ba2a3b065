package kd.epm.epbs.common.util;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ids of dimension members changed since the last sync, kept per model and dimension under the key
 * "modelId|dimensionId".
 */
public class DimMemberSyncCacheUtil {

    static final Map<String, Set<Long>> MEMBER_CACHE = new ConcurrentHashMap<>(16);

    /**
     * Adds changed member ids of the dimension to those kept for the next sync.
     */
    public static void saveMemberCache(long modelId, long dimensionId, Set<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        MEMBER_CACHE.computeIfAbsent(modelId + "|" + dimensionId, k -> ConcurrentHashMap.newKeySet()).addAll(memberIds);
    }

    /**
     * Drops the kept ids of one dimension; a dimension id of 0 drops those of every dimension of
     * the model, and a model id of 0 drops all.
     */
    public static void rmMemberCache(long modelId, long dimensionId) {
        if (modelId == 0L) {
            MEMBER_CACHE.clear();
        } else if (dimensionId == 0L) {
            MEMBER_CACHE.keySet().removeIf(key -> key.startsWith(modelId + "|"));
        } else {
            MEMBER_CACHE.remove(modelId + "|" + dimensionId);
        }
    }
}

/*
 * Collects granted and excepted values into two parallel three-level maps. addRecord and
 * addExceptRecord share one insert path that creates any missing level. The getters return the
 * live maps, not copies.
 */
package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Granted and excepted values, by permission group, then by grant row key, then by dimension
 * (or business object) key.
 *
 * @param <T> type of the values
 */
public class DataPermResult<T> {

    private final Map<Long, Map<String, DataPermRowResult<T>>> rows = new LinkedHashMap<>(8);

    private final Map<Long, Map<String, DataPermRowResult<T>>> exceptRows = new LinkedHashMap<>(8);

    public void addRecord(long groupSetId, String key, String dimOrBizKey, Collection<T> values) {
        add(rows, groupSetId, key, dimOrBizKey, values);
    }

    public void addExceptRecord(long groupSetId, String key, String dimOrBizKey, Collection<T> values) {
        add(exceptRows, groupSetId, key, dimOrBizKey, values);
    }

    private void add(Map<Long, Map<String, DataPermRowResult<T>>> map, long groupSetId, String key, String dimOrBizKey,
                     Collection<T> values) {
        // Missing group and row levels are created on demand and keep insertion order. The
        // innermost DataPermRowResult merges values into a HashSet, so repeated adds for one key
        // pile up without duplicates. A null collection still registers the key with an empty set.
        map.computeIfAbsent(groupSetId, k -> new LinkedHashMap<>(8))
                .computeIfAbsent(key, k -> new DataPermRowResult<>())
                .add(dimOrBizKey, values);
    }

    public Map<Long, Map<String, DataPermRowResult<T>>> getAllRows() {
        return rows;
    }

    public Map<Long, Map<String, DataPermRowResult<T>>> getAllExceptRows() {
        return exceptRows;
    }
}

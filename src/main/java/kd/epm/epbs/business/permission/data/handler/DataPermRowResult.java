package kd.epm.epbs.business.permission.data.handler;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values one grant row gives, by dimension (or business object) key.
 *
 * @param <T> type of the values
 */
public class DataPermRowResult<T> {

    private final Map<String, Collection<T>> rows = new LinkedHashMap<>(4);

    public void add(String dimOrBizKey, Collection<T> values) {
        Collection<T> col = rows.computeIfAbsent(dimOrBizKey, k -> new HashSet<>(8));
        if (values != null) {
            col.addAll(values);
        }
    }

    public Map<String, Collection<T>> getRows() {
        return rows;
    }
}

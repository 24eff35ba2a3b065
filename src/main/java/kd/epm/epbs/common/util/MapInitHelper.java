package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps written inline as key, value, key, value ...
 */
public class MapInitHelper {

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("ofMap needs key-value pairs");
        }
        Map<K, V> map = new LinkedHashMap<>(keyValues.length);
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }
}

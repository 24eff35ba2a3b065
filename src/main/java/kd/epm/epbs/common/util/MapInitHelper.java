/*
 * Builds an insertion-ordered map from alternating keys and values, after checking that the
 * argument count is even.
 */
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps written inline as key, value, key, value ...
 */
public class MapInitHelper {

    public static Map<String, Object> ofMap(Object... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("ofMap needs key-value pairs");
        }
        Map<String, Object> map = new LinkedHashMap<>(keyValues.length);
        for (int i = 0; i < keyValues.length; i += 2) {
            // Each key is cast to String, so a non-String key throws ClassCastException.
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}

// Stand-in for the platform's JSON helper: converts a value (or its JSON text) to the given type.
package kd.bos.util;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(Object value, Class<T> clazz) {
        if (value == null) {
            return null;
        }
        String json = value instanceof String ? (String) value : JSON.toJSONString(value);
        return JSON.parseObject(json, clazz);
    }
}

// Stand-in for the platform's JSON helper: converts a value (or its JSON text) to the given type.
package kd.bos.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.io.IOException;

public class JSONUtils {
    public static <T> T cast(Object value, Class<T> clazz) throws IOException {
        if (value == null) {
            return null;
        }
        String json = value instanceof String ? (String) value : JSON.toJSONString(value);
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}

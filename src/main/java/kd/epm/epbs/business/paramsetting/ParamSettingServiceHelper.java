package kd.epm.epbs.business.paramsetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Typed reads of parameter settings.
 */
public class ParamSettingServiceHelper {

    /**
     * The model's setting of the parameter as a boolean (the model 0 setting when the model has
     * none of its own); false when neither is set.
     */
    public static boolean getBoolean(long modelId, String number) {
        Boolean value = ParamSettingService.queryParamSetting(modelId, number, (Object v) -> {
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
        });
        return Boolean.TRUE.equals(value);
    }

    /**
     * The model's setting of a JSON parameter, read as a boolean at its child key; false when the
     * parameter or the key is not set.
     */
    public static boolean getBooleanWithChild(long modelId, String number, String childKey) {
        JSONObject json = getJSON(modelId, number);
        return json != null && Boolean.TRUE.equals(json.getBoolean(childKey));
    }

    /**
     * The model's setting of the parameter as a JSON object; null when it is not set.
     */
    public static JSONObject getJSON(long modelId, String number) {
        return ParamSettingService.queryParamSetting(modelId, number, (Object v) -> {
            if (v == null || v instanceof JSONObject) {
                return (JSONObject) v;
            }
            return JSON.parseObject(v.toString());
        });
    }

    /**
     * The model's setting of the parameter as an int; 0 when it is not set.
     */
    public static int getInt(long modelId, String number) {
        Integer value = ParamSettingService.queryParamSetting(modelId, number, (Object v) -> {
            if (v == null || v instanceof Integer) {
                return (Integer) v;
            }
            return Integer.valueOf(v.toString().trim());
        });
        return value == null ? 0 : value;
    }
}

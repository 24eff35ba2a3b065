package kd.epm.epbs.business.paramsetting.util;

import com.alibaba.fastjson.JSON;

import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;

public class ParamSettingUtils {

    /**
     * The stored text as a value of the parameter's type: a Boolean ("true" or "1" is true), an
     * Integer, a fastjson JSONObject, or the text itself. Empty text gives null; an unknown type
     * gives the text.
     */
    public static Object convertParams2Object(PsDataTypeEnum type, String params) {
        if (StringUtils.isEmpty(params)) {
            return null;
        }
        if (type == null) {
            return params;
        }
        String value = params.trim();
        switch (type) {
            case BOOLEAN:
                return "1".equals(value) || Boolean.parseBoolean(value);
            case INTEGER:
                return Integer.valueOf(value);
            case JSON:
                return JSON.parseObject(value);
            default:
                return params;
        }
    }
}

package kd.epm.epbs.business.paramsetting;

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
}

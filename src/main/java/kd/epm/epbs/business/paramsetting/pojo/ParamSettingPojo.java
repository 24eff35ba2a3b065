package kd.epm.epbs.business.paramsetting.pojo;

/**
 * What a parameter lookup asks for: the parameter's number, the model (0 for the value shared by
 * all models) and, optionally, the application whose nodes the parameter must belong to.
 */
public class ParamSettingPojo {

    private final String appNum;

    private final long modelId;

    private final String number;

    public ParamSettingPojo(String number) {
        this(null, 0L, number);
    }

    public ParamSettingPojo(long modelId, String number) {
        this(null, modelId, number);
    }

    public ParamSettingPojo(String appNum, long modelId, String number) {
        this.appNum = appNum;
        this.modelId = modelId;
        this.number = number;
    }

    public String getAppNum() {
        return appNum;
    }

    public long getModelId() {
        return modelId;
    }

    public String getNumber() {
        return number;
    }
}

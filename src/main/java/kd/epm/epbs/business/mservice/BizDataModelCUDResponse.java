package kd.epm.epbs.business.mservice;

import java.util.Map;

/**
 * Answer of a business-model save, delete or upsert: the number of rows written as data, and the
 * request's custom parameters echoed back.
 */
public class BizDataModelCUDResponse extends EPDMDataResponse<Integer> {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> customParam;

    public BizDataModelCUDResponse(int code, String message) {
        super(code, message);
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}

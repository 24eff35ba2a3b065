package kd.epm.epbs.common.openapi.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The request of a common open API call: the class of the service that answers it (the operation
 * type) and the parameters.
 */
public class OpenApiRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String opType;

    private Map<String, Object> customMap;

    public OpenApiRequest() {
        this(new HashMap<>(16));
    }

    public OpenApiRequest(Map<String, Object> customMap) {
        this.customMap = customMap == null ? new HashMap<>(16) : customMap;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Map<String, Object> getCustomMap() {
        return customMap;
    }

    public void addParam(String key, Object value) {
        customMap.put(key, value);
    }
}

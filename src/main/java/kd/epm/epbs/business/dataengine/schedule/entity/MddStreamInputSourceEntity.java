package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.Map;

/**
 * Input source of a streamed MDD or DB query; params are bound to the stream input node.
 */
public class MddStreamInputSourceEntity extends InputSourceEntity {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> params;

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}

package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.Map;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;

/**
 * Input source of type OLAP; params hold the cube service config, its params and dimapi.
 */
public class OlapInputSourceEntity extends InputSourceEntity {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> params;

    /**
     * Gets a generated number and the type OLAP, as DbInputSourceEntity does for DB.
     */
    public OlapInputSourceEntity() {
        super();
        this.number = ID.genStringId();
        this.type = InputTypeEnum.OLAP;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}

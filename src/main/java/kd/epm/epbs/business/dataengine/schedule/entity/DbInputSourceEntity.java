/*
 * Input source description for database sources. On construction each instance gets a freshly
 * generated number and the DB type, and it carries its database parameters in an
 * InputSourceDbParamEntity.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;

public class DbInputSourceEntity extends InputSourceEntity {

    private InputSourceDbParamEntity params;

    public DbInputSourceEntity() {
        super();
        // Assigned after super() so the generated number is in place; setNumber can still replace
        // it later.
        this.number = ID.genStringId();
        this.type = InputTypeEnum.DB;
    }

    public InputSourceDbParamEntity getParams() {
        return params;
    }

    public void setParams(InputSourceDbParamEntity params) {
        this.params = params;
    }
}

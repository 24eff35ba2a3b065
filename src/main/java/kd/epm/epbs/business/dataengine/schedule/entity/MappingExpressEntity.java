/*
 * Serializable parameter bundle for a mapping expression: on-conditions, mapped fields, source
 * parameters and a partition count, each with plain accessors. Arrays are stored and returned as
 * given, without copying.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.epm.epbs.business.dataengine.computing.MappingExpressField;

public class MappingExpressEntity implements IEntity {

    private MappingExpressOnEntity[] on;

    private MappingExpressField[] fields;

    private FuncParamEntity[] sources;

    /**
     * Defaults to 1 when never set; no range check is made, so a zero or negative value is kept as
     * given.
     */
    private int partitions = 1;

    public MappingExpressOnEntity[] getOn() {
        return on;
    }

    public void setOn(MappingExpressOnEntity[] on) {
        this.on = on;
    }

    public MappingExpressField[] getFields() {
        return fields;
    }

    public void setFields(MappingExpressField[] fields) {
        this.fields = fields;
    }

    public FuncParamEntity[] getSources() {
        return sources;
    }

    public void setSources(FuncParamEntity[] sources) {
        this.sources = sources;
    }

    public int getPartitions() {
        return partitions;
    }

    public void setPartitions(int partitions) {
        this.partitions = partitions;
    }
}

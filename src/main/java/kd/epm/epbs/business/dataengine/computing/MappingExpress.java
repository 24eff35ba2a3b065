/*
 * Serializable description of a mapping: join conditions pairing a left field name with a
 * right-hand parameter, the target fields to fill, the source parameters, and a partition count
 * that defaults to 1.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

public class MappingExpress implements Serializable {

    /**
     * 关联字段
     */
    private MappingExpressOn[] on;

    /**
     * 目标字段
     */
    private MappingExpressField[] fields;

    /**
     * 数据来源
     */
    private FuncParam[] sources;

    /**
     * 分区数
     */
    private int partitions = 1;

    public MappingExpressOn[] getOn() {
        return on;
    }

    public void setOn(MappingExpressOn[] on) {
        this.on = on;
    }

    public MappingExpressField[] getFields() {
        return fields;
    }

    public void setFields(MappingExpressField[] fields) {
        this.fields = fields;
    }

    public FuncParam[] getSources() {
        return sources;
    }

    public void setSources(FuncParam[] sources) {
        this.sources = sources;
    }

    public int getPartitions() {
        return partitions;
    }

    /**
     * When passed to IFunction.partition, any value below 2 puts every row in partition 0.
     */
    public void setPartitions(int partitions) {
        this.partitions = partitions;
    }
}

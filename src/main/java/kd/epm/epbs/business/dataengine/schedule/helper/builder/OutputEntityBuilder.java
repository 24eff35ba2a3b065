/*
 * Builds output entities from a plain key-value map, optionally with row metadata. It carries an
 * OutputTypeEnum that is set through a chained setter.
 */
package kd.epm.epbs.business.dataengine.schedule.helper.builder;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.OutputEntity;

public class OutputEntityBuilder implements INodeBuilder<OutputEntity, Map<String,Object>> {

    private OutputTypeEnum type;

    @Override
    public OutputEntity build(Map<String,Object> express, RowMeta rowMeta) {
        return null;
    }

    @Override
    public OutputEntity build(Map<String,Object> express) {
        return null;
    }

    public OutputTypeEnum getType() {
        return type;
    }

    /**
     * Returns this builder after storing the type, so that setting the type and calling build can
     * share one expression.
     */
    public OutputEntityBuilder type(OutputTypeEnum type){
        this.type = type;
        return this;
    }

}

/*
 * Builds input source entities from an InputSourceParamEntity, either with or without a RowMeta
 * describing the rows. The builder carries an InputTypeEnum that callers set through a fluent
 * setter. A separate entry point takes a raw parameter map.
 */
package kd.epm.epbs.business.dataengine.schedule.helper.builder;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceParamEntity;

public class InputEntityBuilder implements INodeBuilder<InputSourceEntity, InputSourceParamEntity> {

    private InputTypeEnum type;

    public InputSourceParamEntity buildParam(Map<String, Object> params){
        return null;
    }


    @Override
    public InputSourceEntity build(InputSourceParamEntity express, RowMeta rowMeta) {
        return null;
    }

    @Override
    public InputSourceEntity build(InputSourceParamEntity express) {
        return null;
    }

    public InputTypeEnum getType() {
        return type;
    }

    /**
     * Stores the type and returns this same builder, so the type can be set in a chain before
     * building, as in new InputEntityBuilder().type(t).build(p).
     */
    public InputEntityBuilder type(InputTypeEnum type){
        this.type = type;
        return this;
    }

}

/*
 * Builds transfer entities from an IExpressEntity, optionally with row metadata. It holds a
 * TransferTypeEnum that a chained setter assigns.
 */
package kd.epm.epbs.business.dataengine.schedule.helper.builder;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.IExpressEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntity;

public class TransferEntityBuilder implements INodeBuilder<TransferEntity, IExpressEntity> {

    private TransferTypeEnum type;

    @Override
    public TransferEntity build(IExpressEntity express, RowMeta rowMeta) {
        return null;
    }

    @Override
    public TransferEntity build(IExpressEntity express) {
        return null;
    }

    public TransferTypeEnum getType() {
        return type;
    }

    /**
     * Assigns the transfer type and returns the builder itself, so the call can sit in one chain
     * with build, as in type(t).build(e).
     */
    public TransferEntityBuilder type(TransferTypeEnum type){
        this.type = type;
        return this;
    }

}

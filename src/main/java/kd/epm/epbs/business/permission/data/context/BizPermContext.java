/*
 * Permission context for one business object. It adds the business number, an operation type and
 * the business handler to the base context. The constructor that takes only one model id uses that
 * id as the business model id too. setHandler binds the handler back to this context, because the
 * handler reads its permission type, user and form number from it.
 */
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class BizPermContext extends PermContext implements IBizPermContext {
    IBizDataPermHandler handler;
    private String bizNum;
    private int opType;

    public BizPermContext(Long modelId, String bizNum, DataPermTypeEnum dataPermType) {
        this(modelId, modelId, bizNum, dataPermType);
    }


    public BizPermContext(Long modelId, Long bizModelId, String bizNum, DataPermTypeEnum dataPermType) {
        super(modelId, bizModelId, dataPermType);
        this.bizNum = bizNum;
    }

    public String getBizNum() {
        return bizNum;
    }

    public void setBizNum(String bizNum) {
        this.bizNum = bizNum;
    }

    @Override
    public String toString() {
        // The operation type is part of the string, so two contexts that differ only in operation
        // type produce different strings.
        return getBizNum()+"|"+opType+"|"+super.toString();
    }

    @Override
    public IBizDataPermHandler getBizHandler() {
        return handler;
    }

    @Override
    public void setOpType(int optype) {
        this.opType = optype;
    }

    @Override
    public int getOpType() {
        return this.opType ;
    }

    public void setHandler(IBizDataPermHandler handler) {
        this.handler = handler;
        // This back reference is what the handler's _ctx reads. Passing null throws a
        // NullPointerException on this line.
        this.handler.setContext(this);
    }
}

/*
 * Context for one business object: a business number, an operation type that defaults to 0, and no
 * business handler unless an implementation overrides it.
 */
package kd.epm.epbs.business.permission.data.context;

public interface IBizPermContext extends IPermContext {

    String getBizNum();

    void setBizNum(String bizNum);

    default IBizDataPermHandler getBizHandler() {
        return null;
    }

    void setOpType(int opType);


    default int getOpType() {
        return 0;
    }
}

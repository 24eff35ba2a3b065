/*
 * Builds a new permission-logic handler for the context's data permission type. MANAGE, GIVE and
 * WRITE share the write handler, the other four listed types each get their own, and any other
 * value yields null.
 */
package kd.epm.epbs.business.permission.data.dis;

import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.IPermLogicHandler;
import kd.epm.epbs.business.permission.data.handler.wrn2no.NoLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.OnlyReadLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.ReadNoLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.ReadWriteLogicHanlder;
import kd.epm.epbs.business.permission.data.handler.wrn2no.WriteLogicHanlder;

public class DataPermDispatcher {

    public static IPermLogicHandler dispatch(IPermContext _ctx) {

        // Switching on a null type throws NullPointerException, so the context must have a type
        // set.
        switch (_ctx.getDataPermType()) {
            case MANAGE:
            case GIVE:
            case WRITE:
                return new WriteLogicHanlder();
            case READ_WRITE:
                return new ReadWriteLogicHanlder();
            case ONLY_READ:
                return new OnlyReadLogicHanlder();
            case READ_NO:
                return new ReadNoLogicHanlder();
            case NO:
                return new NoLogicHanlder();
        }
        return null;
    }
}

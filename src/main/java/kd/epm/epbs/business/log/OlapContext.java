/*
 * Keeps the current IOlapOpType per thread; being inheritable, threads started later copy the
 * value their parent held at that moment.
 */
package kd.epm.epbs.business.log;

/**
 * 多维上下文信息
 */
public class OlapContext {

    private static final InheritableThreadLocal<IOlapOpType> olapOpType = new InheritableThreadLocal();

    public static IOlapOpType getOlapOpType() {
        return olapOpType.get();
    }

    public static void setOlapOpType(IOlapOpType olapOpType) {
         OlapContext.olapOpType.set(olapOpType);
    }

}

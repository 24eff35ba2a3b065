/*
 * Serializable record of one OLAP operation that pairs the operation type, its target and the
 * target record's number. OlapTraceLog builds one in its three-argument constructor.
 */
package kd.epm.epbs.business.log.trace;

import java.io.Serializable;

import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;

/**
 * 多维操作信息：操作、操作对象、操作对象记录编码
 */
public class OlapOpInfo implements Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    private IOlapOpType opType;

    private IOlapOpTarget opTarget;

    private String opTargetNum;

    /**
     * Nothing here checks the arguments, so any of the three may be null and is stored as given.
     */
    public OlapOpInfo(IOlapOpType opType, IOlapOpTarget opTarget, String opTargetNum) {
        this.opType = opType;
        this.opTarget = opTarget;
        this.opTargetNum = opTargetNum;
    }

    public IOlapOpType getOpType() {
        return opType;
    }

    public void setOpType(IOlapOpType opType) {
        this.opType = opType;
    }

    public IOlapOpTarget getOpTarget() {
        return opTarget;
    }

    public void setOpTarget(IOlapOpTarget opTarget) {
        this.opTarget = opTarget;
    }

    public String getOpTargetNum() {
        return opTargetNum;
    }

    public void setOpTargetNum(String opTargetNum) {
        this.opTargetNum = opTargetNum;
    }
}

/*
 * Serializable trace entry for one OLAP operation, holding a unique id, business extension text,
 * call stack text and an OlapOpInfo. The no-argument constructor leaves every field null so
 * setters can fill it. The three-argument constructor builds the OlapOpInfo at once and leaves the
 * id, extension and trace unset.
 */
package kd.epm.epbs.business.log.trace;

import java.io.Serializable;

import kd.epm.epbs.business.log.IOlapOpTarget;
import kd.epm.epbs.business.log.IOlapOpType;

/**
 * 多维追溯日志：唯一标识、业务扩展信息、调用栈、操作信息
 */
public class OlapTraceLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null means no id has been assigned yet.
     */
    private Long uniqueId;

    private String extInfo;

    private String threadTrace;

    private OlapOpInfo olapOpInfo;

    public OlapTraceLog() {
    }

    public OlapTraceLog(IOlapOpType opType, IOlapOpTarget opTarget, String opTargetNum) {
        // Each log gets its own new OlapOpInfo, so changing it through its setters affects no
        // other log.
        this.olapOpInfo = new OlapOpInfo(opType, opTarget, opTargetNum);
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(Long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public String getThreadTrace() {
        return threadTrace;
    }

    public void setThreadTrace(String threadTrace) {
        this.threadTrace = threadTrace;
    }

    public OlapOpInfo getOlapOpInfo() {
        return olapOpInfo;
    }

    public void setOlapOpInfo(OlapOpInfo olapOpInfo) {
        this.olapOpInfo = olapOpInfo;
    }
}

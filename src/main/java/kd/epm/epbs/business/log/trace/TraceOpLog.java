/*
 * Serializable bean for one UI operation log entry, filled through setters. Every field starts
 * null.
 */
package kd.epm.epbs.business.log.trace;

import java.io.Serializable;
import java.util.Date;

/**
 * 界面操作日志：操作名称、操作描述、操作时间
 */
public class TraceOpLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String opname;

    private String opdesc;

    /**
     * Holds the Date reference as passed, so later changes the caller makes to that Date object
     * show up here.
     */
    private Date opdate;

    public String getOpname() {
        return opname;
    }

    public void setOpname(String opname) {
        this.opname = opname;
    }

    public String getOpdesc() {
        return opdesc;
    }

    public void setOpdesc(String opdesc) {
        this.opdesc = opdesc;
    }

    public Date getOpdate() {
        return opdate;
    }

    public void setOpdate(Date opdate) {
        this.opdate = opdate;
    }
}

/*
 * Simplest IOlapOpTarget: wraps one fixed code string, which getCode and toString both return
 * unchanged.
 */
package kd.epm.epbs.business.log.trace;

import kd.epm.epbs.business.log.IOlapOpTarget;

/**
 * 操作对象：以表单标识作为操作对象编码
 */
public class BaseOlapOpTarget implements IOlapOpTarget {

    private final String code;

    public BaseOlapOpTarget(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}

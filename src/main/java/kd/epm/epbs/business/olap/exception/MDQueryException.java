/*
 * A business exception for multidimensional query failures; it carries only a message, which it
 * passes to the platform's KDBizException constructor.
 */
package kd.epm.epbs.business.olap.exception;

import kd.bos.exception.KDBizException;

/**
 * 多维查询异常：查询条件不完整或查询失败
 */
public class MDQueryException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public MDQueryException(String message) {
        super(message);
    }
}

/*
 * A business exception built from a message alone, for failures while querying relation data.
 */
package kd.epm.epbs.business.relation.exception;

import kd.bos.exception.KDBizException;

/**
 * 关系数据查询异常，例如结果集游标越界
 */
public class RdQueryException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public RdQueryException(String message) {
        super(message);
    }
}

/*
 * The three constructors pass a message, a wrapped cause or a platform ErrorCode straight to
 * KDException, so callers choose how a rule failure is described.
 */
package kd.epm.epbs.business.rules.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Unchecked failure while building or running a rule.
 */
public class RuleException extends KDException {

    private static final long serialVersionUID = 1L;

    public RuleException(String message) {
        super(message);
    }

    public RuleException(Throwable cause) {
        super(cause);
    }

    public RuleException(ErrorCode errorCode) {
        super(errorCode);
    }
}

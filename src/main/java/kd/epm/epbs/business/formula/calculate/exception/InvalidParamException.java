/*
 * Unchecked business exception for invalid parameters, passing only its message to KDBizException.
 */
package kd.epm.epbs.business.formula.calculate.exception;

import kd.bos.exception.KDBizException;

public class InvalidParamException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public InvalidParamException(String message) {
        super(message);
    }
}

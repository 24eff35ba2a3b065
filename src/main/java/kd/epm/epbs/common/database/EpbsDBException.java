/*
 * A business exception for data-model storage failures; the coded forms pair a
 * DataEngineErrorCode's code with the message, one also keeping the cause.
 */
package kd.epm.epbs.common.database;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;

/**
 * A failure of the data-model storage: its code names the kind of failure.
 */
public class EpbsDBException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public EpbsDBException(String message) {
        super(message);
    }

    public EpbsDBException(DataEngineErrorCode code, String message) {
        super(new ErrorCode(code.getCode(), message));
    }

    public EpbsDBException(DataEngineErrorCode code, String message, Throwable cause) {
        super(cause, new ErrorCode(code.getCode(), message));
    }
}

package kd.epm.epbs.business.dataengine;

import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;

/**
 * Unchecked failure of the data engine: job building, inputs, operators and outputs. The error
 * code, when given, names the kind of failure.
 */
public class DataEngineException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private DataEngineErrorCode errorCode;

    public DataEngineException(String message) {
        super(message);
    }

    public DataEngineException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataEngineException(DataEngineErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DataEngineException(DataEngineErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public DataEngineErrorCode getErrorCode() {
        return errorCode;
    }
}

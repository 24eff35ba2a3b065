/*
 * Immutable holder for the outcome of starting an integration run. IscServiceHelper builds it from
 * the service's reply map, using ofFail when the reply's success flag is not true.
 */
package kd.epm.epbs.common.thirdapp.isc.bean;

import java.io.Serializable;

/**
 * The outcome of starting an integration run: success or the message, and the run's id and
 * number.
 */
public class IscResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;

    private final String message;

    private final Long executionId;

    private final String executionNumber;

    public IscResult(boolean success, String message, Long executionId, String executionNumber) {
        this.success = success;
        this.message = message;
        this.executionId = executionId;
        this.executionNumber = executionNumber;
    }

    /**
     * A failed start has no run, so the execution id and number stay null; check isSuccess before
     * reading them.
     */
    public static IscResult ofFail(String message) {
        return new IscResult(false, message, null, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public String getExecutionNumber() {
        return executionNumber;
    }
}

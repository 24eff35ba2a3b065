/*
 * Holds a job's outcome: the code and message are fixed at construction, while the data string is
 * the one mutable part and is filled in later through setData.
 */
package kd.epm.epbs.common.util.job;

import java.io.Serializable;

/**
 * The outcome a job reports: an HTTP-like code ("200" success, "500" failure) and a message.
 */
public class JobResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;

    private String data;

    private final String message;

    /**
     * Leaves the message null, so getMessage returns null for results built this way.
     */
    public JobResult(String code) {
        this(code, null);
    }

    public JobResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

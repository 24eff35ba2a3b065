// Stand-in for the SDK's result of a service call: a status code, a message and data.
package kd.sdk.epm.service;

import java.io.Serializable;

public class EpmResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int code;
    private final String message;
    private final Object data;

    public EpmResult(int code) {
        this(code, null, null);
    }

    public EpmResult(int code, Object data) {
        this(code, null, data);
    }

    public EpmResult(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}

/*
 * Extends the platform OperationResult with a typed data payload and an exception flag, setting
 * success and message through the inherited setters; getMsg and setMsg just forward to the
 * inherited message accessors.
 */
package kd.epm.epbs.common.util;

import kd.bos.entity.operate.result.OperationResult;

public class EpbsOperationResult<T> extends OperationResult {
    /**
     * doAction sets this when it caught an exception, to tell that apart from validation failures.
     */
    private boolean isException = false;

    private T data;

    public EpbsOperationResult() {
        // A no-argument result starts as successful, so callers only change it on failure.
        this.setSuccess(true);
    }

    public EpbsOperationResult(boolean success, String message) {
        this.setSuccess(success);
        this.setMessage(message);
    }

    public EpbsOperationResult(boolean success, String message, T data) {
        // Reuses the two-argument constructor so success and message are set the same way before
        // data is stored.
        this(success, message);
        this.data = data;
    }

    /**
     * A successful result carrying the data.
     */
    public static <T> EpbsOperationResult<T> successOf(T data) {
        // The message stays null; for example, successOf(list) gives success true, message null
        // and data list.
        return new EpbsOperationResult<>(true, null, data);
    }

    public String getMsg() {
        return getMessage();
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isException() {
        return isException;
    }

    public void setException(boolean isException) {
        this.isException = isException;
    }

    public void throwOperationResult() {
        OperationResultUtil.throwOperationResult(this);
    }

    public void setMsg(String msg) {
        // Writes the inherited message, so getMsg and getMessage read back the same value.
        setMessage(msg);
    }
}

/*
 * Holds a validation outcome: an ok flag, an error code and message, and a map of per-key
 * messages, often keyed by row index. Adding an entry or setting a message marks the result
 * failed. The map is created lazily and keeps insertion order.
 */
package kd.epm.epbs.business.model.view.valid;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import kd.bos.util.StringUtils;

/**
 *
 * 校验结果类
 *
 */
public class ValidResult<T> implements Serializable {

    /**
     * A shared static instance that starts ok with no entries.
     */
    public static final ValidResult<String> SUCCEED = new ValidResult<>();

    private boolean ok = true;

    /**
     * Starts as the empty string, but the two-argument constructors pass null through to here.
     */
    private String errCode = "";

    private String errMsg;

    /**
     * Null until first read through getValidResultMap, which creates a LinkedHashMap so entries
     * come back in the order they were added.
     */
    private Map<String, T> validResultMap = null;

    public ValidResult() {
    }

    public ValidResult(String errMsg) {
        this(false, errMsg);
    }

    public ValidResult(boolean ok, String errMsg) {
        this(ok, null, errMsg);
    }

    public ValidResult(boolean ok, String errCode,String errMsg) {
        this.ok = ok;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public boolean ok() {
        return this.ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk(){
        return ok();
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Marks the result failed even when the message is null.
     */
    public void setErrMsg(String errMsg) {
        this.setOk(false);
        this.errMsg = errMsg;
    }

    public void setValidResultMap(Map<String, T> validResultMap) {
        this.validResultMap = validResultMap;
    }

    public Map<String, T> getValidResultMap() {
        if (validResultMap == null) {
            this.validResultMap = Maps.newLinkedHashMap();
        }
        return validResultMap;
    }

    /**
     * Row numbers become string keys, so 3 is stored under "3".
     */
    public void addValidResult(int key, T value) {
        this.addValidResult(String.valueOf(key), value);
    }

    public void addValidResult(String key, T value) {
        // An empty key is dropped and leaves the ok flag unchanged.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        this.setOk(false);
        this.getValidResultMap().put(key, value);
    }

    /**
     * String values are joined to any existing entry with a newline, so "a" then "b" under key 2
     * gives "a\nb". Other values replace the entry.
     */
    public void appendValidResult(int key, T value) {
        this.setOk(false);
        if (value instanceof String) {
            this.getValidResultMap().compute(String.valueOf(key), (k, v) -> (v == null ? value : (T) (v + "\n" + value)));
        } else {
            this.getValidResultMap().put(String.valueOf(key), value);
        }
    }

    /**
     * Marks this result failed whatever the other result's state, then copies its message and each
     * of its entries. Keys already present are overwritten, and empty keys are skipped by
     * addValidResult.
     */
    public void mergeErrorValidResult(ValidResult<?> valid) {
        if (valid == null) {
            return;
        }
        this.setErrMsg(valid.getErrMsg());
        for (Map.Entry<String, ?> entry : valid.getValidResultMap().entrySet()) {
            this.addValidResult(entry.getKey(), (T) entry.getValue());
        }
    }

}

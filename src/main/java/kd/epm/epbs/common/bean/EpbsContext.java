package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * What a micro-service call carries: the operation key and its data.
 */
public class EpbsContext<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String opKey;

    private T data;

    public EpbsContext(String opKey, T data) {
        this.opKey = opKey;
        this.data = data;
    }

    public String getOpKey() {
        return opKey;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}

package kd.epm.epbs.common.bean;

import java.io.Serializable;

import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * What a call to an application's common micro-service carries: the application, an operation key
 * and the data.
 */
public class EpbsAppContext<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AppTypeEnum appType;

    private String opKey;

    private final T data;

    public EpbsAppContext(AppTypeEnum appType, T data) {
        this.appType = appType;
        this.data = data;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public T getData() {
        return data;
    }
}

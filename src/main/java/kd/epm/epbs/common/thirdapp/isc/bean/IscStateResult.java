package kd.epm.epbs.common.thirdapp.isc.bean;

import java.io.Serializable;

/**
 * The state of an integration run ("R" running, "C" being created; any other state has ended) and
 * its message.
 */
public class IscStateResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String state;

    private final String message;

    public IscStateResult(String state, String message) {
        this.state = state;
        this.message = message;
    }

    public String getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }
}

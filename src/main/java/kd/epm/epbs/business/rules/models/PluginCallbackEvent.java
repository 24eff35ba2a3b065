/*
 * Generic serializable envelope that pairs a string type tag with a payload and stamps it with the
 * user's current time when it is built. primaryKey defaults to an empty string, not null.
 */
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;

import kd.bos.servicehelper.TimeServiceHelper;

public class PluginCallbackEvent<T> implements Serializable {

    private static final long serialVersionUID = -8198367806746356316L;
    public String dataType;
    /**
     * Every constructor sets this from TimeServiceHelper.formatUserNow(), so it records when the
     * event was created.
     */
    public String t;
    /**
     * Java serialization of the event throws NotSerializableException if the payload object is not
     * Serializable.
     */
    public T data;
    public String primaryKey;

    public PluginCallbackEvent() {
        this.t = TimeServiceHelper.formatUserNow();
        this.primaryKey = "";
    }

    public PluginCallbackEvent(String dataType, T data) {
        this.dataType = dataType;
        this.data = data;
        this.t = TimeServiceHelper.formatUserNow();
        this.primaryKey = "";
    }

    public PluginCallbackEvent(String dataType, T data, String primaryKey) {
        this.dataType = dataType;
        this.data = data;
        this.t = TimeServiceHelper.formatUserNow();
        this.primaryKey = primaryKey;
    }


}

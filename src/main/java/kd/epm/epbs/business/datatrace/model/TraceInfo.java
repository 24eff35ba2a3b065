/*
 * Mutable bean holding one trace record: who ran which operation, when, on which object, with a
 * description, an event type and two trace identifiers. It has only paired getters and setters
 * with no validation, so each field holds whatever the caller last set. The long fields id and
 * objectId read as 0 until set, and the reference fields read as null.
 */
package kd.epm.epbs.business.datatrace.model;

import java.util.Date;

import kd.epm.epbs.common.enums.EventTypeEnum;

public class TraceInfo {

    /**
     * Primitive, so an id that was never set cannot be told apart from an id of 0.
     */
    private long           id;
    private String         opUser;
    private String         opName;
    private String         traceDesc;
    private String         traceId;
    private String         olapTraceId;
    private EventTypeEnum eventType;
    private Date           opDate;
    private long           objectId;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOpUser() {
        return opUser;
    }

    public void setOpUser(String opUser) {
        this.opUser = opUser;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getTraceDesc() {
        return traceDesc;
    }

    public void setTraceDesc(String traceDesc) {
        this.traceDesc = traceDesc;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getOlapTraceId() {
        return olapTraceId;
    }

    public void setOlapTraceId(String olapTraceId) {
        this.olapTraceId = olapTraceId;
    }

    public EventTypeEnum getEventType() {
        return eventType;
    }

    public void setEventType(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

}

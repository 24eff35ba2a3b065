/*
 * Serializable parameter object describing one trace event to be recorded. Each constructor fixes
 * the event type. The longer constructors also set the operation name, plus either a map of
 * updated fields or a free-form description. Every other value (user, date, trace ids, source, old
 * and new ids) is filled in through setters afterwards. The ids here are boxed Long, so unlike the
 * long ids of the trace records they can be null to mean not set.
 */
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.enums.EventTypeEnum;

public class TraceInfoParam implements Serializable {

    private static final long serialVersionUID = -2448547613561125374L;
    private String            userName;
    private EventTypeEnum     eventType;
    /**
     * Typed as Object, so serializing an instance only succeeds if the value stored here is itself
     * serializable at run time.
     */
    private Object            opDesc;
    private String            opName;
    private Date              opDate;
    private String            traceId;
    private String            olapTraceId;
    private Long              sourceId;
    
	/**
	 * String keys map to sets of Long ids. The constructor and the setter keep the caller's map by
	 * reference, so later changes the caller makes to it show through this object.
	 */
	private Map<String,Set<Long>> updateFieldMap;
    
    private Long oldId;
	private Long id;

    public TraceInfoParam(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public TraceInfoParam(EventTypeEnum eventType, String opName) {
        this.eventType = eventType;
        this.opName = opName;
    }

    /**
     * A call whose third argument is the literal null resolves to this overload rather than the
     * Object one, because Java picks the most specific applicable parameter type.
     */
    public TraceInfoParam(EventTypeEnum eventType, String opName, Map<String, Set<Long>> updateFieldMap) {
        this.eventType = eventType;
        this.opName = opName;
        this.updateFieldMap = updateFieldMap;
    }

    /**
     * Chosen when the third argument's static type is not a Map of strings to Long sets, for
     * example a String or an Object-typed variable that happens to hold such a map.
     */
    public TraceInfoParam(EventTypeEnum eventType, String opName, Object opDesc) {
        this.eventType = eventType;
        this.opName = opName;
        this.opDesc = opDesc;
    }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public EventTypeEnum getEventType() {
        return eventType;
    }

    public void setEventType(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public Object getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(Object opDesc) {
        this.opDesc = opDesc;
    }

    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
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

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

	public Map<String, Set<Long>> getUpdateFieldMap() {
		return updateFieldMap;
	}

	public void setUpdateFieldMap(Map<String, Set<Long>> updateFieldMap) {
		this.updateFieldMap = updateFieldMap;
	}

	public Long getOldId() {
		return oldId;
	}

	public void setOldId(Long oldId) {
		this.oldId = oldId;
	}

}

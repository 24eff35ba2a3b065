/*
 * Mutable record of one logged change, tied to a main-table row through the dataId passed to the
 * constructor. Beyond that it has plain getters and setters, so user, operation name, description
 * and date stay null and id stays 0 until set.
 */
package kd.epm.epbs.business.datatrace.model;

import java.util.Date;

/**
 * 业务数据日志实体
 */
public class TraceInfoEntry {
	
	/**
	 * 操作用户
	 */
	private String	opUser;
	/**
	 * 操作伪码
	 */
	private String	opName;
	/**
	 * 变更内容说明
	 */
	private String	traceDesc;
	
	/**
	 * 变更时间
	 */
	private Date	opDate;
	/**
	 * 追溯实体id
	 */
	private long	id;
	/**
	 * 主表id
	 */
	private long	dataId;

	/**
	 * There is no no-argument constructor, so every instance starts with a dataId, though
	 * setDataId can still replace it later.
	 */
	public TraceInfoEntry(long dataId) {
		this.dataId = dataId;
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

	public Date getOpDate() {
		return opDate;
	}

	public void setOpDate(Date opDate) {
		this.opDate = opDate;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDataId() {
		return dataId;
	}

	public void setDataId(long dataId) {
		this.dataId = dataId;
	}

}

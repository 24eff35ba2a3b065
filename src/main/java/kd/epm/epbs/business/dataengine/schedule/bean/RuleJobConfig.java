/*
 * Holds one rule job's request settings: request type, update type, insert targets, route,
 * dimension, metric and column names, expression, rule parameters, model ids, the lower-level
 * JobConfig and environment variables. getFields derives the full field list from dims, cols and
 * metrics according to the request type, and isInsert reads the update type.
 */
package kd.epm.epbs.business.dataengine.schedule.bean;

import java.util.Map;

import kd.epm.epbs.business.dataengine.enums.computing.RuleJobRequestTypeEnum;
import kd.epm.epbs.business.rules.enums.RuleJobUpdateTypeEnum;

public class RuleJobConfig {
	/**
	 * 请求类型
	 */
	private RuleJobRequestTypeEnum type;
	/**
	 * 更新类型
	 */
	private RuleJobUpdateTypeEnum updateType;
	/**
	 * insert 对应的保存目标
	 */
	private String[] insertTarget;
	/**
	 * 目标库的route配置
	 */
	private String dbRoute;
	/**
	 * 维度
	 */
	private String[] dims;
	/**
	 * 度量
	 */
	private String[] metrics;
	/**
	 * 物理库字段
	 */
	private String[] cols;
	/**
	 * update 目标
	 */
	private String update;
	/**
	 * 表达式
	 */
	private String express;
	/**
	 * 规则参数
	 */
	private RuleJobRequestParam[] params;

	/**
	 * 物理模型ID
	 */
	private long model;
	/**
	 * 业务模型ID
	 */
	private long bizModel;
	/**
	 * 底层计算配置
	 */
	private JobConfig config;

	/**
	 * 执行环境变量
	 */
	private Map<String,Object> env;

	public RuleJobRequestTypeEnum getType() {
		return type;
	}

	public void setType(RuleJobRequestTypeEnum type) {
		this.type = type;
	}

	/**
	 * OLAP requests return dims as is, which may be null. Otherwise the result is dims, then cols,
	 * then metrics, skipping null arrays; for example dims [a], cols [c], metrics [m] give [a, c,
	 * m]. When both dims and metrics are null, the result is empty even if cols is set.
	 */
	public String[] getFields() {
		if(type == RuleJobRequestTypeEnum.OLAP) {
			return this.dims;
		}
		if(null == this.metrics && null == this.dims) {
			return new String[0];
		}
		// The size counts all three arrays, so the copies below fill the result exactly with no
		// trailing nulls.
		int size = 0;
		if(null != this.dims) {
			size += this.dims.length;
		}
		if(null != this.metrics) {
			size += this.metrics.length;
		}
		if (null != this.cols) {
			size += this.cols.length;
		}
		String[] fields = new String[size];
		int dPos = 0;
		if(null != this.dims) {
			System.arraycopy(this.dims, 0, fields, dPos, this.dims.length);
			dPos += this.dims.length;
		}
		if (null != this.cols) {
			System.arraycopy(this.cols, 0, fields, dPos, this.cols.length);
			dPos += this.cols.length;
		}
		if(null != this.metrics) {
			System.arraycopy(this.metrics, 0, fields, dPos, this.metrics.length);
		}
		return fields;
	}

	public String getUpdate() {
		return update;
	}
	public void setUpdate(String update) {
		this.update = update;
	}
	public String getExpress() {
		return express;
	}
	public void setExpress(String express) {
		this.express = express;
	}
	public RuleJobRequestParam[] getParams() {
		return params;
	}
	public void setParams(RuleJobRequestParam[] params) {
		this.params = params;
	}
	public String getDbRoute() {
		return dbRoute;
	}
	public void setDbRoute(String dbRoute) {
		this.dbRoute = dbRoute;
	}
	public JobConfig getConfig() {
		return config;
	}
	public void setConfig(JobConfig config) {
		this.config = config;
	}

	public String[] getDims() {
		return dims;
	}

	public void setDims(String[] dims) {
		this.dims = dims;
	}

	public String[] getMetrics() {
		return metrics;
	}

	public void setMetrics(String[] metrics) {
		this.metrics = metrics;
	}

	public String[] getCols() {
		return cols;
	}

	public void setCols(String[] cols) {
		this.cols = cols;
	}

	public Map<String, Object> getEnv() {
		return env;
	}

	public void setEnv(Map<String, Object> env) {
		this.env = env;
	}

	public RuleJobUpdateTypeEnum getUpdateType() {
		return updateType;
	}

	public void setUpdateType(RuleJobUpdateTypeEnum updateType) {
		this.updateType = updateType;
	}

	public String[] getInsertTarget() {
		return insertTarget;
	}

	public void setInsertTarget(String[] insertTarget) {
		this.insertTarget = insertTarget;
	}

	/**
	 * True only for INSERT; a null update type gives false.
	 */
	public boolean isInsert() {
		return this.updateType == RuleJobUpdateTypeEnum.INSERT;
	}

	public long getModel() {
		return model;
	}

	public void setModel(long model) {
		this.model = model;
	}

	public long getBizModel() {
		return bizModel;
	}

	public void setBizModel(long bizModel) {
		this.bizModel = bizModel;
	}
}

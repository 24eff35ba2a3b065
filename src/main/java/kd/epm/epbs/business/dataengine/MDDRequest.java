/*
 * Serializable carrier for one query: the relational query info, the paging values and the
 * per-dimension exclude sets that EPDMMDDQueryService reads.
 */
package kd.epm.epbs.business.dataengine;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.relation.model.RdQueryComInfo;

public class MDDRequest implements Serializable {

	/**
	 * Passed to MDDQueryService only on the MDD path.
	 */
	private int page;
	/**
	 * Used as the page size on the MDD path and as the top limit on the OLAP path.
	 */
	private int pageSize;
	private RdQueryComInfo queryComInfo;
	/**
	 * Keys are dimension names and values are member values; a row matching any of them is
	 * dropped. Null means no exclusion.
	 */
	private Map<String, Set<String>> excludeMembers;

	public MDDRequest() {
	}

	public MDDRequest(RdQueryComInfo queryComInfo, int page, int pageSize, Map<String, Set<String>> excludeMembers) {
		this.queryComInfo = queryComInfo;
		this.page = page;
		this.pageSize = pageSize;
		this.excludeMembers = excludeMembers;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public RdQueryComInfo getQueryComInfo() {
		return queryComInfo;
	}

	public void setQueryComInfo(RdQueryComInfo queryComInfo) {
		this.queryComInfo = queryComInfo;
	}

	public Map<String, Set<String>> getExcludeMembers() {
		return excludeMembers;
	}

	public void setExcludeMembers(Map<String, Set<String>> excludeMembers) {
		this.excludeMembers = excludeMembers;
	}
}

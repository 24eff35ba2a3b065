/*
 * Carries a scope, a measure name and whether more than one result is accepted for a data query.
 */
package kd.epm.epbs.business.rules.support.vo;

import kd.epm.epbs.business.rules.function.ScopeInfo;

public class DataQueryVO {
	private ScopeInfo scopeInfo;

	private String measure;

	private boolean allowMoreThanOneResult;

	public DataQueryVO(ScopeInfo scopeInfo, String measure) {

		this.scopeInfo = scopeInfo;
		this.measure = measure;
	}

	/**
	 * Stores dataCol as the measure; the two-argument constructor leaves allowMoreThanOneResult
	 * false.
	 */
	public DataQueryVO(ScopeInfo scopeInfo, String dataCol, boolean allowMoreThanOneResult) {

		this(scopeInfo, dataCol);
		this.allowMoreThanOneResult = allowMoreThanOneResult;
	}

	/**
	 * Gets scope info.
	 *
	 * @return the scope info
	 */
	public ScopeInfo getScopeInfo() {
		return scopeInfo;
	}

	/**
	 * Gets measure.
	 *
	 * @return the measure
	 */
	public String getMeasure() {
		return measure;
	}

	public boolean isAllowMoreThanOneResult() {
		return allowMoreThanOneResult;
	}

}

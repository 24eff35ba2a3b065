/*
 * Holds one factor's field conditions, calculation field and unique-field list, and tests rows
 * against them.
 */
package kd.epm.epbs.business.rules.support.vo;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class FactorVO {

	/**
	 * Starts empty, so a factor without conditions matches every row.
	 */
	private List<Pair<String, String>> specifiedCondition = new ArrayList<>();
	private String calculateField;
	private List<String> uniqueFields;
	private boolean hasCalculateField;

	/**
	 * @return the uniqueFields
	 */
	public List<String> getUniqueFields() {
		return uniqueFields;
	}

	/**
	 * @param uniqueFields the uniqueFields to set
	 */
	public void setUniqueFields(List<String> uniqueFields) {
		this.uniqueFields = uniqueFields;
	}

	/**
	 * @return the specifiedCondition
	 */
	public List<Pair<String, String>> getSpecifiedCondition() {
		return specifiedCondition;
	}

	/**
	 * @return the calculateField
	 */
	public String getCalculateField() {
		return calculateField;
	}

	/**
	 * @param calculateField the calculateField to set
	 */
	public void setCalculateField(String calculateField) {
		this.calculateField = calculateField;
	}

	public void add(Pair<String, String> pair) {
		this.specifiedCondition.add(pair);
	}

	/**
	 * Each condition's expected text must equal the row's string for that field; for example, the
	 * condition ("a","1") matches a row whose field a reads "1".
	 */
	public boolean matchCondition(RdRow rdRow) {
		return this.specifiedCondition.stream()
				.allMatch(pair -> pair.p2.equals(rdRow.getString(pair.p1)));
	}

	/**
	 * uniqueFields has no default, so setUniqueFields must be called first.
	 */
	public boolean isUniqueField(String field) {
		return uniqueFields.contains(field);
	}

	/**
	 * True when the flag was set or a non-empty calculateField name is present.
	 */
	public boolean hasCalculateField() {
		return this.hasCalculateField || StringUtils.isNotEmpty(this.calculateField);
	}

	public void setHasCalculateField(boolean hasCalculateField) {
		this.hasCalculateField = hasCalculateField;
	}
}

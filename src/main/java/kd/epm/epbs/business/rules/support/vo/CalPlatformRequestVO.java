package kd.epm.epbs.business.rules.support.vo;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.util.Pair;

/**
 * Carries the inputs of a calculation request: the selected factors, unique fields, formula id,
 * formula map, split array and formula pair.
 */
public class CalPlatformRequestVO {
	private List<FactorVO> selectFactors; // 要素
	private List<String> uniqueFields;
	private String formulaUUID;
	private Map<String, String> count2Formula;
	private String[] split;

	private Pair<String, List<IFormula>> formulaPair;

	/**
	 * Not set by the constructor, so it stays false until setMultiBizModel is called.
	 */
	private boolean multiBizModel;

	/**
	 * Arguments are stored as given, without null checks or copies. Callers therefore share the
	 * same list, map and array instances with this object, and the setters behave the same way.
	 */
	public CalPlatformRequestVO(List<FactorVO> selectFactors, List<String> uniqueFields, String formulaUUID,
			Map<String, String> count2Formula, String[] split, Pair<String, List<IFormula>> formulaPair) {
		this.selectFactors = selectFactors;
		this.uniqueFields = uniqueFields;
		this.formulaUUID = formulaUUID;
		this.count2Formula = count2Formula;
		this.split = split;
		this.formulaPair = formulaPair;
	}

	/**
	 * @return the selectFactors
	 */
	public List<FactorVO> getSelectFactors() {
		return selectFactors;
	}

	/**
	 * @param selectFactors the selectFactors to set
	 */
	public void setSelectFactors(List<FactorVO> selectFactors) {
		this.selectFactors = selectFactors;
	}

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
	 * @return the formulaUUID
	 */
	public String getFormulaUUID() {
		return formulaUUID;
	}

	/**
	 * @param formulaUUID the formulaUUID to set
	 */
	public void setFormulaUUID(String formulaUUID) {
		this.formulaUUID = formulaUUID;
	}

	/**
	 * @return the split
	 */
	public String[] getSplit() {
		return split;
	}

	/**
	 * @param split the split to set
	 */
	public void setSplit(String[] split) {
		this.split = split;
	}

	/**
	 * @return the count2Formula
	 */
	public Map<String, String> getCount2Formula() {
		return count2Formula;
	}

	/**
	 * @param count2Formula the count2Formula to set
	 */
	public void setCount2Formula(Map<String, String> count2Formula) {
		this.count2Formula = count2Formula;
	}

	/**
	 * @return the formulaPair
	 */
	public Pair<String, List<IFormula>> getFormulaPair() {
		return formulaPair;
	}

	/**
	 * @param formulaPair the formulaPair to set
	 */
	public void setFormulaPair(Pair<String, List<IFormula>> formulaPair) {
		this.formulaPair = formulaPair;
	}

	/**
	 * @return the multiBizModel
	 */
	public boolean isMultiBizModel() {
		return multiBizModel;
	}

	/**
	 * @param multiBizModel the multiBizModel to set
	 */
	public void setMultiBizModel(boolean multiBizModel) {
		this.multiBizModel = multiBizModel;
	}

}

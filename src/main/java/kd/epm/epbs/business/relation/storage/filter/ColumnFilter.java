/*
 * Matches one column's values against cpValue with the operator qcp and hands the comparison to
 * DataCompareUtils.
 */
package kd.epm.epbs.business.relation.storage.filter;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.util.ToStringHelper;

/**
 * @Description 分成度量过滤器和非度量过滤器
 *
 */
public class ColumnFilter implements IColumnFilter{

	private final String qcp;
	
	/**
	 * Holds the raw comparison value until the first isMatched call, then its converted form.
	 */
	private Object cpValue;
	
	private final String columnName;
	
	private final BizModelErDataTypeEnum dataTypeEnum;

	/**
	 * Guards the one-time conversion of cpValue in isMatched.
	 */
	private boolean isTranslatedCpValue = false;
	
	public ColumnFilter(String qcp, Object cpValue, String columnName,BizModelErDataTypeEnum dataTypeEnum) {
		this.qcp = qcp;
		this.columnName = columnName;
		this.dataTypeEnum = dataTypeEnum;
		this.cpValue = cpValue;
	}


	@Override
	public boolean isMatched(Object orginalVal) {
		// cpValue is converted once, on the first match, and the converted form replaces the raw
		// one. For example, qcp "in" with the list ["1","2"] on a digital type becomes a set of
		// BigDecimal 1 and 2, while ">=" with "10" becomes BigDecimal 10.
		if(!isTranslatedCpValue) {
			switch (qcp) {
				case "not in":
				case "in":
					cpValue = DataCompareUtils.trans2Set(cpValue,dataTypeEnum);
					break;
				default:
					cpValue = DataCompareUtils.trans2GivenDataType(cpValue,dataTypeEnum);
					break;
			}
			isTranslatedCpValue = true;
		}
		return DataCompareUtils.matchSuite(orginalVal,cpValue,qcp,dataTypeEnum);
	}

	@Override
	public String getColumnName() {
		return this.columnName;
	}

	@Override
	public String toString() {
		return ToStringHelper.deepToString(this);
	}

}

/*
 * Builds lazy row filters that test a row's original value for a field against a comparison value
 * with an operator such as "in" or "not in". The public getFilter picks how that value is read.
 * Dimension filters take the field's original value directly. Measure filters take it only from
 * rows whose "Metric" value equals the field name. The private overload wraps that reader in an
 * anonymous AbstractLayFilter, which converts the comparison value on its first doMatched call and
 * then passes both values to DataCompareUtils.matchSuite.
 */
package kd.epm.epbs.business.relation.storage.filter;

import java.util.function.BiFunction;

import kd.epm.epbs.business.olap.IRowLazyFilter;
import kd.epm.epbs.business.olap.bean.Row;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

// 基于原始数据的过滤
public class MDDDataFilterFactory {

	public final static BiFunction<String, Row, Object> dimFilterOriginalSupplier = (fieldName, row) -> {
		return row.getOriginalValue(fieldName);
	};

	/**
	 * Rows that belong to another metric yield null, so a filter on "score" compares null for a
	 * row whose Metric is "age".
	 */
	public final static BiFunction<String, Row, Object> measureFilterOriginalSupplier = (fieldName, row) -> {
		String rowMeasureField = row.getString("Metric");
		return fieldName.equals(rowMeasureField)
				? row.getOriginalValue(fieldName)
				: null;
	};

	public static IRowLazyFilter getFilter(boolean isMeasureFilter, String fieldName, String cp,
										   Object cpValue, BizModelErDataTypeEnum dataTypeEnum) {
		return isMeasureFilter
				? getFilter(fieldName, cp, cpValue, dataTypeEnum, measureFilterOriginalSupplier)
				: getFilter(fieldName, cp, cpValue, dataTypeEnum, dimFilterOriginalSupplier);
	}

	private static IRowLazyFilter getFilter(String fieldName, String qcp, Object cpValue,
											BizModelErDataTypeEnum dataTypeEnum,
											 BiFunction<String, Row, Object>
													 originaValSupplier) {
		switch (qcp) {
			// Set operators get cpValue through trans2Set, and every other operator falls to
			// default and goes through trans2GivenDataType.
			case "in":
			case "not in":
				return new AbstractLayFilter(fieldName, cpValue, dataTypeEnum) {

					private boolean isTranslatedCpValue = false;

					@Override
					public boolean doMatched(Row row) {
						// The flag makes the conversion run once per filter instance, and the
						// converted value replaces cpValue for every later row.
						if (!isTranslatedCpValue) {
							this.cpValue = DataCompareUtils.trans2Set(this.cpValue, this.dataTypeEnum);
							isTranslatedCpValue = true;
						}
						return DataCompareUtils.matchSuite(
								originaValSupplier.apply(this.fieldName, row),
								this.cpValue, qcp, this.dataTypeEnum);
					}

					@Override
					public String getQCP() {
						return qcp;
					}
				};

			default:
				return new AbstractLayFilter(fieldName, cpValue, dataTypeEnum) {

					private boolean isTranslatedCpValue = false;

					@Override
					public boolean doMatched(Row row) {
						if (!isTranslatedCpValue) {
							this.cpValue = DataCompareUtils.trans2GivenDataType(this.cpValue, this.dataTypeEnum);
							isTranslatedCpValue = true;
						}
						return DataCompareUtils.matchSuite(originaValSupplier.apply(this.fieldName, row),
								this.cpValue,
										qcp, this.dataTypeEnum);
					}

					@Override
					public String getQCP() {
						return qcp;
					}
				};
		}
	}
}

/*
 * Rejects rows whose unique-field combination repeats within the batch or already exists in the
 * relation model, and rows that RuleUtil.checkDynamicCalculate refuses. validate first compares
 * the rows against each other. It then queries existing data once, with one IN filter per unique
 * field, and builds the existing combinations into a set. Finally it runs checkValue on each row
 * until one fails. Every combination is a "|"-joined string of the unique-field values in col2Val
 * order. The first failure puts a localized message into ThreadCache under ERROR_LOG_KEY.
 */
package kd.epm.epbs.business.rules.support.validator;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.CollectionUtils;

public class UniqueFieldsValidator implements Validator {

	private final List<Row> rows;

	private final long modelId;

	private final BizModelBean bizModelBean;

	public UniqueFieldsValidator(List<Row> rows, long modelId, BizModelBean bizModelBean) {
		this.rows = rows;
		this.modelId = modelId;
		this.bizModelBean = bizModelBean;
	}

	@Override
	public boolean validate() {
		// An empty batch, or a model with no unique fields, has nothing to collide and passes.
		if (CollectionUtils.isEmpty(rows)) {
			return true;
		}
		List<BizModelFieldBean> uniqueFieldBeans = RuleUtil.getUniqueFieldBeans(this.bizModelBean);
		if (CollectionUtils.isEmpty(uniqueFieldBeans)) {
			return true;
		}
		// Keeps the unique-field order stable so every joined key lists its values in the same
		// order, and collects each field's values across rows for the IN filters.
		Map<String, List<Object>> col2Val = new LinkedHashMap<>();
		for (BizModelFieldBean uniqueFieldBean : uniqueFieldBeans) {
			String number = uniqueFieldBean.getNumber();

			col2Val.putIfAbsent(number, new ArrayList<>());
		}

		Set<String> duplicateUnique = new HashSet<>(16);
		for (Row row : rows) {

			StringJoiner joiner = new StringJoiner("|");

			col2Val.forEach((k, v) -> {
				Object originalValue = row.get(k);
				v.add(originalValue);
				joiner.add(String.valueOf(originalValue));
			});

			// A second row with the same key fails before any query is made; for example, fields a
			// and b where both rows give "1|x".
			if (!duplicateUnique.add(joiner.toString())) {
				ThreadCache.put(ERROR_LOG_KEY,
						String.format(ResManager.loadKDString("“%s”违反唯一性字段条件，当前关系模型已经存在相同数据。",
								"UniqueFieldsValidator_2", "epm-epbs-business", new Object[0]), row.toString()));
				return false;
			}

		}

		RdQueryComInfo rdQueryComInfo = new RdQueryComInfo(modelId, this.bizModelBean.getId());
		EPDMFilter epdmFilter = null;
		int i = 0;
		// col2Val has at least one key here, so the first entry always creates the filter before
		// later entries are ANDed onto it.
		for (Map.Entry<String, List<Object>> entry : col2Val.entrySet()) {
			if (i++ == 0) {
				epdmFilter = new EPDMFilter(entry.getKey(), FieldConditionEnum.IN.getCondition(), entry.getValue());
			} else {
				epdmFilter.and(new EPDMFilter(entry.getKey(), FieldConditionEnum.IN.getCondition(), entry.getValue()));
			}
		}
		rdQueryComInfo.setSelects(new ArrayList<>(col2Val.keySet()));
		rdQueryComInfo.setCustomFilter(epdmFilter);

		// Per-column IN conditions fetch a superset of what is needed: batch rows (1,x) and (2,y)
		// also match an existing row (1,y), so exact combinations are compared through
		// uniqueValues below.
		List<RdRow> existRows = RuleUtil.getAllRdRows(rdQueryComInfo);

		Set<String> uniqueValues = new HashSet<>();

		existRows.forEach(existRow -> {
			StringJoiner joiner = new StringJoiner("|");
			col2Val.forEach((k, v) -> joiner.add(existRow.getOriginalValue(k).toString()));

			uniqueValues.add(joiner.toString());
		});

		return rows.stream().allMatch(rdRow -> checkValue(rdRow,new ArrayList<>(col2Val.keySet()),uniqueValues));
	}

	private boolean checkValue(Row row,List<String> uniqueFields,Set<String> uniqueValues) {

		boolean valid = RuleUtil.checkDynamicCalculate(modelId, this.bizModelBean.getId(), getRowMap(row));
		if (!valid) {
			ThreadCache.put(ERROR_LOG_KEY,
					ResManager.loadKDString("当前组合存在动态计算的成员，无法新增或者修改数据。", "UniqueFieldsValidator_1",
							"epm-epbs-business", new Object[0]));
			return false;
		}
		// 检查唯一性
		if (violateUnique(row, uniqueFields, uniqueValues)) {
			ThreadCache.put(ERROR_LOG_KEY,
					String.format(ResManager.loadKDString("“%s”违反唯一性字段条件，当前关系模型已经存在相同数据。",
							"UniqueFieldsValidator_2", "epm-epbs-business", new Object[0]), row.toString()));
			return false;
		}

		return true;
	}

	/**
	 * 获取Row字段名和值的映射
	 */
	private Map<String, String> getRowMap(Row row) {
		Map<String, String> map = Maps.newHashMap();
		if (row instanceof AbstractRow) {
			AbstractRow abstractRow = (AbstractRow) row;
			Field[] fields = abstractRow.getRowMeta().getFields();
			for (int i = 0; i < fields.length; i++) {
				map.put(fields[i].getName(), String.valueOf(abstractRow.values()[i]));
			}
		}
		return map;
	}

	/**
	 * 是否违反唯一性
	 */
	private boolean violateUnique(Row row, List<String> uniqueFields, Set<String> uniqueValues) {
		StringJoiner joiner = new StringJoiner("|");
		uniqueFields.forEach(f -> joiner.add(String.valueOf(row.get(f))));
		return uniqueValues.contains(joiner.toString());
	}

}

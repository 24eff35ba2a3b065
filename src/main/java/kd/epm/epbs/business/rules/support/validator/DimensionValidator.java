/*
 * Checks each field/value pair against a relation model's dimension fields and stops at the first
 * failure. For each pair, the field is looked up on the model bean. A missing field, or a value
 * that is not one of the field's member numbers, makes validate return false after it puts a
 * localized message into ThreadCache under ERROR_LOG_KEY.
 */
package kd.epm.epbs.business.rules.support.validator;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class DimensionValidator implements Validator {

	private final List<Pair<String, Object>> pairs;

	private final long modelId;

	private final BizModelBean bizModelBean;

	public DimensionValidator(List<Pair<String, Object>> pairs, long modelId, BizModelBean bizModelBean) {
		this.pairs = pairs;
		this.modelId = modelId;
		this.bizModelBean = bizModelBean;
	}

	@Override
	public boolean validate() {

		for (Pair<String, Object> pair : pairs) {
			IBizModelDim relationFieldBean = this.bizModelBean.getBizModelDim(pair.p1);
			if (relationFieldBean == null) {
				ThreadCache.put(ERROR_LOG_KEY,
						String.format(ResManager.loadKDString("关系模型%1$s没有字段%2$s。", "DimensionValidator_2",
								"epm-epbs-business", new Object[0]),
								this.bizModelBean.getNumber(), pair.p1));
				return false;
			} else {
				// 非必填且值为空时跳过成员校验
				Boolean mustInput = relationFieldBean.getMustInput();
				// A required field is member-checked even when its value is null or blank, so it
				// passes only if some member number equals that value. An optional field whose
				// value is blank, such as "  ", is skipped.
				if (mustInput || (!(pair.p2 == null || StringUtils.isBlank(pair.p2.toString())))) {
					boolean anyMatch = relationFieldBean.getMembers().stream().map(BaseBean::getNumber)
							.anyMatch(bean -> bean.equals(pair.p2));
					if (!anyMatch) {
						ThreadCache.put(ERROR_LOG_KEY,
								String.format(ResManager.loadKDString("关系模型“%1$s”字段“%2$s”不包含成员“%3$s”。",
										"DimensionValidator_3", "epm-epbs-business", new Object[0]),
										this.bizModelBean.getNumber(), pair.p1, pair.p2));
						return false;
					}
				}
			}
		}
		return true;
	}
}

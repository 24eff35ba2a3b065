/*
 * Checks that the values given for enum-typed fields of a relation model name an existing enum
 * value, and stops at the first failure. Each field is looked up on the model bean: unknown fields
 * fail, and fields that are not enums are skipped. Enum fields are matched against the value-name
 * map that EpbsEnumCacheHelper returns for this modelId and the field's enum id. A failure puts a
 * localized message into ThreadCache under ERROR_LOG_KEY, using the same resource keys as
 * DimensionValidator.
 */
package kd.epm.epbs.business.rules.support.validator;

import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.Pair;

public class EnumFieldValidator implements Validator {
	private final List<Pair<String, Object>> pairs;

	private final long modelId;

	private final BizModelBean bizModelBean;

	public EnumFieldValidator(List<Pair<String, Object>> pairs, long modelId, BizModelBean bizModelBean) {
		this.pairs = pairs;
		this.modelId = modelId;
		this.bizModelBean = bizModelBean;
	}

	@Override
	public boolean validate() {

		for (Pair<String, Object> pair : pairs) {
			BizModelFieldBean relationFieldBean =  (BizModelFieldBean) this.bizModelBean.getBizModelDim(pair.p1);
			if (relationFieldBean == null) {
				ThreadCache.put(ERROR_LOG_KEY,
						String.format(ResManager.loadKDString("关系模型%1$s没有字段%2$s。", "DimensionValidator_2",
								"epm-epbs-business", new Object[0]), this.bizModelBean.getNumber(),
								pair.p1));
				return false;
			}
			if (relationFieldBean.getDataType() != BizModelErDataTypeEnum.ENUMTP) {
				continue;
			}
			//枚举类型;
			EpbsEnumCache epbsEnumCache = EpbsEnumCacheHelper.get(modelId, relationFieldBean.getEnumId());
			Map<String, EnumValueBean> nameMap = epbsEnumCache.getEnum().getEnumValueBeanByNameMap();
			// The value is turned into text before the lookup, so an Integer 5 is looked up as the
			// key "5", and a null value becomes "null".
			if (!nameMap.containsKey(String.valueOf(pair.p2))) {
				ThreadCache.put(ERROR_LOG_KEY,
						String.format(ResManager.loadKDString("关系模型“%1$s”字段“%2$s”不包含成员“%3$s”。",
								"DimensionValidator_3", "epm-epbs-business", new Object[0]),
								this.bizModelBean.getNumber(), pair.p1, pair.p2));
				return false;
			}
		}
		return true;
	}
	

}

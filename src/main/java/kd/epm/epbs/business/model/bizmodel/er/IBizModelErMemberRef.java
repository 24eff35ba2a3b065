/*
 * A reference rule: check tells whether the field is referenced, getRefBizType by what kind.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public interface IBizModelErMemberRef {

    Boolean check(long modelId, long bizModelId, long fieldId, boolean checkRangeRef);

    RefBizTypeEnum getRefBizType();
}

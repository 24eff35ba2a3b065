package kd.epm.epbs.business.model.dimension;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * Rule consulted before a dimension is deleted; getRefBizType names the referrer in the built message.
 */
public interface IDimDeleteRef {

    DimRefResult check(long id, long modelId);

    RefBizTypeEnum getRefBizType();
}

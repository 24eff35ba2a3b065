package kd.epm.epbs.business.model.bizmodel.ref;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * Rule consulted before a business model is deleted; getRefBizType names the referrer in the built message.
 */
public interface IBizModelDeleteRef {

    BizModelRefResult check(long id, long modelId);

    RefBizTypeEnum getRefBizType();
}

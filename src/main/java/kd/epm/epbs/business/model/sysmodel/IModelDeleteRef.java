package kd.epm.epbs.business.model.sysmodel;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * Rule consulted before a model is deleted; getRefBizType names the referrer in the built message.
 */
public interface IModelDeleteRef {

    ModelRefResult check(long id);

    RefBizTypeEnum getRefBizType();
}

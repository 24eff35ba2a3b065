package kd.epm.epbs.business.model.bizmodel.domainref;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * Rule consulted before a domain is deleted. A null result is treated as no reference, and
 * getRefBizType names the referrer in the built message.
 */
public interface IBizDomainDeleteRef {

    /**
     * 检查关联关系
     * @param id
     * @param modelId
     * @return
     */
    BizDomainRefResult check(long id, long modelId);

    /**
     * 获取引用业务模型
     * @return
     */
    RefBizTypeEnum getRefBizType();
}

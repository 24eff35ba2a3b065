package kd.epm.epbs.business.model.bizmodel.domainref;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * Dimension counterpart of IBizDomainDeleteRef. check receives the domain id, then the dimension
 * id, then the model id.
 */
public interface IBizDomainDimDeleteRef {

    /**
     * 检查关联关系
     * @param id
     * @param dimid
     * @param modelId
     * @return
     */
    BizDomainRefResult check(long id, long dimid,long modelId);

    /**
     * 获取引用业务模型
     * @return
     */
    RefBizTypeEnum getRefBizType();
}

package kd.epm.epbs.business.model.memberref;

import java.util.List;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

/**
 * Rule consulted before members are deleted or moved: which of them are referenced.
 */
public interface IMemberRef {

    MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue);

    RefBizTypeEnum getMemberRefBizType();
}

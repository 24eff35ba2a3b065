/*
 * Contract a log list uses per model to adapt member numbers, add operation-type query conditions
 * and render operation types and targets as text; implementations must be serializable.
 */
package kd.epm.epbs.business.log;

import java.io.Serializable;

import kd.epm.epbs.business.log.audit.AuditLogQueryParam;

import org.elasticsearch.index.query.BoolQueryBuilder;

/**
 * 操作日志列表扩展接口
 */
public interface IOlapLogListFunction extends Serializable {

    Long getModelId();

    String dealMemberNumber(String dimNumber, String memberNumber);

    void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam);

    String getOpTypeDesc(String optype, String prarams1);

    String getOpTargetDesc(String optarget);

}

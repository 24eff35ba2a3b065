package kd.epm.epbs.business.dataengine.enums.schedule;

/**
 * Unlike the other enums here, this one has no getBy lookup.
 */
public enum JobTypeEnum {
    LINKED, // 侧链作业，级联调度的上一层
    SINGLE, // 单作业，最小调度单元
    RULE, //规则作业
    QUERY, //查询作业
    JOIN //join作业
}

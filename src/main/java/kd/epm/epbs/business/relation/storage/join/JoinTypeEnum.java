package kd.epm.epbs.business.relation.storage.join;

/**
 * 表关联方式
 */
public enum JoinTypeEnum {
    // 内关联：两边都有的值才输出
    INNER_JOIN
}

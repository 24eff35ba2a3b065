package kd.epm.epbs.common.thread.define;

/**
 * The module's thread pools; ThreadPoolService keeps one pool for each.
 */
public enum EpbsThreadPoolDefEnum {

    EPBS_COMMON,

    EPBS_MDDQUERY_POOLS,

    EPBS_TRACE_LOG_POOLS,

    EPBS_ERALOGR,

    EPBS_RULE_EXECUTE_POOLS
}

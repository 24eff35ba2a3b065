package kd.epm.epbs.common.enums;

/**
 * Data type of a dimension member. The module itself only passes the type on.
 */
public enum MemberDataTypeEnum {
}

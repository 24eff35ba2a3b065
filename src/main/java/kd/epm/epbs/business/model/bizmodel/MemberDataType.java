/*
 * Carries a member data type and the member's enum id. The data-type lookups set enumId from the
 * first member with a non-default type, while a DEFAULT result leaves enumId null.
 */
package kd.epm.epbs.business.model.bizmodel;

import kd.epm.epbs.common.enums.MemberDataTypeEnum;

public class MemberDataType {
    private MemberDataTypeEnum memberDataTypeEnum;

    /**
     * 成员的枚举ID
     */
    private Long enumId;

    public MemberDataType(MemberDataTypeEnum memberDataTypeEnum) {
        this.memberDataTypeEnum = memberDataTypeEnum;
    }

    public MemberDataTypeEnum getMemberDataTypeEnum() {
        return memberDataTypeEnum;
    }

    public void setMemberDataTypeEnum(MemberDataTypeEnum memberDataTypeEnum) {
        this.memberDataTypeEnum = memberDataTypeEnum;
    }

    public Long getEnumId() {
        return enumId;
    }

    public void setEnumId(Long enumId) {
        this.enumId = enumId;
    }
}

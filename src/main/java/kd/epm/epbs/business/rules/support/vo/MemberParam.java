/*
 * Immutable set of identifiers describing one scope member: its dimension, view, member, range and
 * model.
 */
package kd.epm.epbs.business.rules.support.vo;

import kd.epm.epbs.business.rules.enums.ScopeMemberTypeEnum;

public class MemberParam {
    private final String dimNumber;
    private final String viewNumber;
    private final String memberNumber;
    private final String rangeNumber;
    private final Long modelId;
    private final boolean customProperty;

    /**
     * type is reduced to the customProperty flag and is not kept.
     */
    public MemberParam(String dimNumber, String viewNumber, String memberNumber, String rangeNumber, Long modelId,
                       String type) {
        this.dimNumber = dimNumber;
        this.viewNumber = viewNumber;
        this.memberNumber = memberNumber;
        this.rangeNumber = rangeNumber;
        this.modelId = modelId;
        // Only a type string equal to the CUSTOM_PROPERTY type marks a custom property; any other
        // type string gives false.
        this.customProperty = ScopeMemberTypeEnum.CUSTOM_PROPERTY.getType().equals(type);
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public String getRangeNumber() {
        return rangeNumber;
    }

    public Long getModelId() {
        return modelId;
    }

    public boolean isCustomProperty() {
        return customProperty;
    }

}

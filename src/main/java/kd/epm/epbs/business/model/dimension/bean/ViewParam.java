/*
 * Plain holder for a view type string, a boxed flag and a Long id, with getters and setters and no
 * logic. The flag and the id are wrapper types, so they stay null until set.
 */
package kd.epm.epbs.business.model.dimension.bean;

public class ViewParam {

    private String viewType;

    private Boolean BusinessDomainFlag;

    private Long bizModelIdOrBussId;

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getBizModelIdOrBussId() {
        return bizModelIdOrBussId;
    }

    public void setBizModelIdOrBussId(Long bizModelIdOrBussId) {
        this.bizModelIdOrBussId = bizModelIdOrBussId;
    }

    public Boolean getBusinessDomainFlag() {
        return BusinessDomainFlag;
    }

    public void setBusinessDomainFlag(Boolean businessDomainFlag) {
        BusinessDomainFlag = businessDomainFlag;
    }
}

package kd.epm.epbs.common.model.bean;

/**
 * A dimension of a model (epbs_dimension).
 */
public class DimensionBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private final DimTypeBean dimType;

    private String shortNumber;

    /**
     * Number of the member that stands for "no particular member" of the dimension.
     */
    private String noneMemberNumber;

    public DimensionBean(long id, String number, DimTypeBean dimType) {
        super(id, number);
        this.dimType = dimType;
    }

    public DimTypeBean getDimType() {
        return dimType;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getNoneMemberNumber() {
        return noneMemberNumber;
    }

    public void setNoneMemberNumber(String noneMemberNumber) {
        this.noneMemberNumber = noneMemberNumber;
    }

    /**
     * The member a business model field of the dimension takes when none is given: the
     * dimension's "no particular member".
     */
    public String getDefaultMemberNumber() {
        return noneMemberNumber;
    }
}

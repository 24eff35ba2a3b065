package kd.epm.epbs.common.model.bean;

/**
 * A dimension type of an application (epbs_dimtype). Its members are kept in the member tree
 * entity it names, one row per member and view.
 */
public class DimTypeBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private final String memberTreemodel;

    public DimTypeBean(long id, String number, String memberTreemodel) {
        super(id, number);
        this.memberTreemodel = memberTreemodel;
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }
}

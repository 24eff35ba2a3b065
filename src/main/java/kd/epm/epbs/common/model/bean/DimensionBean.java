package kd.epm.epbs.common.model.bean;

/**
 * A dimension of a model (epbs_dimension).
 */
public class DimensionBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private final DimTypeBean dimType;

    public DimensionBean(long id, String number, DimTypeBean dimType) {
        super(id, number);
        this.dimType = dimType;
    }

    public DimTypeBean getDimType() {
        return dimType;
    }
}

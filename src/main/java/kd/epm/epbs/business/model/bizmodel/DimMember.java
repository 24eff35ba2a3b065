/*
 * Pairs a dimension with one of its members. isDynamicCalcMember returns it to name the non-stored
 * member it found; both values are set once in the constructor.
 */
package kd.epm.epbs.business.model.bizmodel;

import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

public class DimMember {
    private DimensionBean dimension;
    private MemberBean memberBean;

    public DimMember(DimensionBean dimension, MemberBean memberBean) {
        this.dimension = dimension;
        this.memberBean = memberBean;
    }

    public DimensionBean getDimension() {
        return dimension;
    }



    public MemberBean getMemberBean() {
        return memberBean;
    }

}

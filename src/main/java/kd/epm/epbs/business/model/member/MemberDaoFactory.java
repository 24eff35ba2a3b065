/*
 * Picks a member DAO by dimension type: Period dimensions get a PeriodMemberDao, all others a
 * MemberDao, both bound to the member tree model.
 */
package kd.epm.epbs.business.model.member;

import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;

public class MemberDaoFactory {

    public static MemberDao getMemberDao(DimTypeBean dimTypeBean){

        if(DimTypeEnum.Period == dimTypeBean.getDimTypeEnum()){
            return new PeriodMemberDao(dimTypeBean.getMemberTreemodel());
        }

        return new MemberDao(dimTypeBean.getMemberTreemodel());
    }
}

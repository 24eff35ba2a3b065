/*
 * Extends the member context with two things needed when saving members: where the members came
 * from and a member VO utility matched to the dimension's type. The import source starts as FILE
 * until a caller sets it. Callers read it back through the getter. The utility is built lazily by
 * getVoUtils and then cached in voUtils, so later calls reuse the same instance.
 */
package kd.epm.epbs.business.model.view.context;

import kd.epm.epbs.business.model.view.bean.utils.AccountMemberVoUtils;
import kd.epm.epbs.business.model.view.bean.utils.EntityMemberVoUtils;
import kd.epm.epbs.business.model.view.bean.utils.MemberVoUtils;
import kd.epm.epbs.business.model.view.bean.utils.PeriodMemberVoUtils;
import kd.epm.epbs.business.model.view.enums.MemberImportTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

import org.jetbrains.annotations.NotNull;

public class SaveMemberContext  extends MemberContext {

    /**
     * Defaults to FILE, so a context used without calling the setter is treated as a file import.
     */
    private MemberImportTypeEnum memberImportTypeEnum = MemberImportTypeEnum.FILE;

    public SaveMemberContext(@NotNull EpbsModelCache modelCache, @NotNull long dimensionId, Long viewId) {
        super(modelCache, dimensionId, viewId);
    }


    /**
     * Stays null until the first getVoUtils call and is reused afterwards. If it is assigned here
     * or by a subclass before that call, the type-based choice is skipped.
     */
    protected MemberVoUtils voUtils = null ;
    /**
     * Built on the first call and reused afterwards; Period, Account and Entity dimensions get their
     * own utils, and every other dimension type gets the generic one.
     */
    public MemberVoUtils getVoUtils(){
        if ( voUtils == null ){
            // The type is read only once, on the first call. A context whose dimension type could
            // change later would keep the utility chosen at that first call.
            DimTypeEnum dimType = getDimType();
            if ( dimType == DimTypeEnum.Period){
                voUtils = new PeriodMemberVoUtils(this);
            }else if ( dimType == DimTypeEnum.Account ){
                voUtils = new AccountMemberVoUtils(this);
            }else if ( dimType == DimTypeEnum.Entity ){
                voUtils = new EntityMemberVoUtils(this);
            }else{
                voUtils = new MemberVoUtils(this);
            }
        }
        return voUtils;
    }
    public MemberImportTypeEnum getMemberImportTypeEnum() {
        return memberImportTypeEnum;
    }

    public void setMemberImportTypeEnum(MemberImportTypeEnum memberImportTypeEnum) {
        this.memberImportTypeEnum = memberImportTypeEnum;
    }
}

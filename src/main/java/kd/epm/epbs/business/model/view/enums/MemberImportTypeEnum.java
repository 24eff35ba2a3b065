/*
 * Lists the sources of a member import and maps each source, together with an add-or-update flag,
 * to the matching member log operation type.
 */
package kd.epm.epbs.business.model.view.enums;

import kd.epm.epbs.business.model.member.memberlog.enums.MemberLogOpTypeEnum;

/**
 * 成员导入方式
 */
public enum MemberImportTypeEnum {
    FILE,
    SYS,
    SDK;

    /**
     * 按导入方式及是否新增，返回成员日志的操作类型
     */
    public MemberLogOpTypeEnum getMemberLogOpTypeEnum(boolean isAddNew){
        if ( this == MemberImportTypeEnum.FILE ){
            return isAddNew ? MemberLogOpTypeEnum.FILE_ADD : MemberLogOpTypeEnum.FILE_UPDATE ;
        }
        if( this == SDK ){
            return isAddNew ? MemberLogOpTypeEnum.SDK_ADD : MemberLogOpTypeEnum.SDK_UPDATE ;
        }
        if( this == SYS ){
            return isAddNew ? MemberLogOpTypeEnum.SYS_ADD : MemberLogOpTypeEnum.SYS_UPDATE ;
        }
        // Each of the three constants returns earlier, so this generic pair is reached only by a
        // constant that none of the checks above matches.
        return isAddNew ? MemberLogOpTypeEnum.ADD : MemberLogOpTypeEnum.UPDATE ;
    }

}

/*
 * Adds period start and end dates, held as year, month and day fields, to the member conversion.
 * Each override calls the base method first; toMember, fillBaseMember and toMemberObject then
 * read, copy or write the six date fields only when the view's period type is CUSTOM. getFields
 * and getBaseFields add these fields to the select lists every time.
 */
package kd.epm.epbs.business.model.view.bean.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.business.model.view.bean.vo.PeriodMemberExcelVO;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.common.enums.model.PeriodTypeEnum;

/**
 * 期间成员处理utils。
 *
 */
public class PeriodMemberVoUtils extends MemberVoUtils {

    public PeriodMemberVoUtils(SaveMemberContext context) {
        super(context);
    }

    @Override
    public String getFields() {
        String fields= super.getFields();
        return fields + "," +String.join(",",PERIOD_BASE_MEMBER_FIELDS);
    }

    /**
     * 基础成员字段。
     */
    protected final String[] PERIOD_BASE_MEMBER_FIELDS={"startyear","startmonth","startday","endyear","endmonth","endday"};

    @Override
    public String getBaseFields() {
        return super.getBaseFields()+","+String.join(",",PERIOD_BASE_MEMBER_FIELDS);
    }

    /**
     * 转换行成员对象
     */
    @Override
    public PeriodMemberExcelVO toMember(int index, Map<String, Object> rowData) {
        // The cast holds because createExcelVo is overridden to return PeriodMemberExcelVO.
        PeriodMemberExcelVO member=(PeriodMemberExcelVO)super.toMember(index,rowData);
        if(member!=null && getContext().getView().getPeriodTypeEnum()== PeriodTypeEnum.CUSTOM){
            member.transStartYear((String) rowData.get("startyear"));
            member.setStartMonth((String)rowData.get("startmonth"));
            member.setStartDay((String)rowData.get("startday"));

            member.transEndYear((String) rowData.get("endyear"));
            member.setEndMonth((String)rowData.get("endmonth"));
            member.setEndDay((String)rowData.get("endday"));

            // Dates are compared as year*1000 + month*50 + day. For example, 2023-12-31 gives
            // 2023631 and 2024-01-01 gives 2024051. Days below 50 and months up to 12 keep the
            // order correct. Equal dates pass, and non-numeric text throws NumberFormatException.
            if(Integer.parseInt(member.getStartYear())*1000+Integer.parseInt(member.getStartMonth())*50+
                    Integer.parseInt(member.getStartDay())>
                    Integer.parseInt(member.getEndYear())*1000+Integer.parseInt(member.getEndMonth())*50+
                            Integer.parseInt(member.getEndDay())){
                throw new KDBizException(ResManager.loadKDString("结束日期必须晚于开始日期。", "PeriodMemberVoUtils_1", "epm-epbs-business", new Object[0]));
            }
        }
        return member;
    }

    /**
     * 填充基础成员。
     */
    @Override
    public void fillBaseMember(DynamicObject baseMember, DynamicObject saveMember) {
        super.fillBaseMember(baseMember,saveMember);
        // Only custom periods copy the six date fields to the base member.
        if(getContext().getView().getPeriodTypeEnum()== PeriodTypeEnum.CUSTOM){
            for (String baseMemberField : PERIOD_BASE_MEMBER_FIELDS) {
                baseMember.set(baseMemberField,saveMember.get(baseMemberField));
            }
        }
    }

    @Override
    public PeriodMemberExcelVO createExcelVo() {
        return new PeriodMemberExcelVO();
    }



    @Override
    public DynamicObject toMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        DynamicObject memberObject = super.toMemberObject(excelVO,updateObjects);
        // A null record from the base method means nothing was built, so nothing is written.
        if(memberObject!=null && getContext().getView().getPeriodTypeEnum()== PeriodTypeEnum.CUSTOM){
            PeriodMemberExcelVO _excelVO=(PeriodMemberExcelVO) excelVO;
            memberObject.set("startyear",_excelVO.getStartYear());
            memberObject.set("startmonth",_excelVO.getStartMonth());
            memberObject.set("startday",_excelVO.getStartDay());
            memberObject.set("endyear",_excelVO.getEndYear());
            memberObject.set("endmonth",_excelVO.getEndMonth());
            memberObject.set("endday",_excelVO.getEndDay());
        }
        return memberObject;
    }
}

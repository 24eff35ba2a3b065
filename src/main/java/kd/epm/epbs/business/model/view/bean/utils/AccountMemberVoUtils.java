/*
 * Extends the generic member helper for account members by threading one extra field, drcrdirect,
 * through each stage. That stage list is the query field lists, parsing an Excel row into an
 * AccountMemberExcelVO, turning the VO into a member object, and copying values onto the base
 * member. The casts in toMember and toMemberObject need the superclass to produce and pass
 * AccountMemberExcelVO instances, which createExcelVo supplies.
 */
package kd.epm.epbs.business.model.view.bean.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.view.bean.vo.AccountMemberExcelVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;

public class AccountMemberVoUtils extends MemberVoUtils {

    public AccountMemberVoUtils(SaveMemberContext context) {
        super(context);
    }

    @Override
    public String getFields() {
        String fields = super.getFields();
        // Appends the extra fields with a comma, so a parent list "a,b" becomes "a,b,drcrdirect".
        return fields + "," + String.join(",", BASE_MEMBER_FIELDS);
    }

    protected final String[] BASE_MEMBER_FIELDS = new String[]{
            "drcrdirect"
    };

    @Override
    public String getBaseFields() {
        return super.getBaseFields() + "," + String.join(",", BASE_MEMBER_FIELDS);
    }

    @Override
    public AccountMemberExcelVO toMember(int index, Map<String, Object> rowData) {
        // A null result from the superclass passes through unchanged; otherwise the raw drcrdirect
        // cell, cast to String, is converted by transDrcrdirect.
        AccountMemberExcelVO member = (AccountMemberExcelVO) super.toMember(index, rowData);
        if (member != null) {
            member.transDrcrdirect((String) rowData.get("drcrdirect"));
        }
        return member;
    }

    @Override
    public void fillBaseMember(DynamicObject baseMember, DynamicObject saveMember) {
        super.fillBaseMember(baseMember, saveMember);
        // Copies each extra field from the saved member onto the base member after the superclass
        // has copied its own fields.
        for (String baseMemberField : BASE_MEMBER_FIELDS) {
            baseMember.set(baseMemberField, saveMember.get(baseMemberField));
        }
    }

    @Override
    public AccountMemberExcelVO createExcelVo() {
        return new AccountMemberExcelVO();
    }

    @Override
    public DynamicObject toMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        DynamicObject memberObject = super.toMemberObject(excelVO, updateObjects);
        if (memberObject != null) {
            AccountMemberExcelVO _excelVO = (AccountMemberExcelVO) excelVO;
            // Writes the VO's converted direction value onto the member object only when the
            // superclass produced one.
            memberObject.set("drcrdirect", _excelVO.getDrcrdirect());
        }
        return memberObject;
    }
}

/*
 * Extends the generic member helper for entity members by threading two extra fields, isinnerorg
 * and defcurrency, through the query field lists, Excel row parsing, object conversion and base
 * member copying. While parsing, the inner-organization flag is converted with the context's view
 * group, and the currency cell is looked up in the model cache so that only the currency bean's id
 * is stored. Casts to EntityMemberExcelVO rely on createExcelVo supplying that type to the
 * superclass.
 */
package kd.epm.epbs.business.model.view.bean.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.view.bean.vo.EntityMemberExcelVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.common.model.bean.MemberBean;

public class EntityMemberVoUtils extends MemberVoUtils {

    public EntityMemberVoUtils(SaveMemberContext context) {
        super(context);
    }

    @Override
    public String getFields() {
        String fields = super.getFields();
        return fields + "," + String.join(",", BASE_MEMBER_FIELDS);
    }

    protected final String[] BASE_MEMBER_FIELDS = new String[]{
            "isinnerorg",
            "defcurrency"
    };

    @Override
    public String getBaseFields() {
        return super.getBaseFields() + "," + String.join(",", BASE_MEMBER_FIELDS);
    }

    @Override
    public EntityMemberExcelVO toMember(int index, Map<String, Object> rowData) {
        EntityMemberExcelVO member = (EntityMemberExcelVO) super.toMember(index, rowData);
        if (member != null) {
            // The conversion takes the view group from the shared SaveMemberContext along with the
            // raw cell text.
            member.transIsInnerOrg(getContext().getViewGp(), (String) rowData.get("isinnerorg"));
            MemberBean defCurrencyBean = getContext().getModelCache().getDefCurrencyBean((String) rowData.get("defcurrency"));
            // A currency code the model cache does not resolve leaves the default currency id
            // unset instead of failing the row.
            if (defCurrencyBean != null) {
                member.setDefCurrencyId(defCurrencyBean.getId());
            }
        }
        return member;
    }

    @Override
    public void fillBaseMember(DynamicObject baseMember, DynamicObject saveMember) {
        super.fillBaseMember(baseMember, saveMember);
        // Copies isinnerorg and defcurrency from the saved member onto the base member after the
        // superclass fields.
        for (String baseMemberField : BASE_MEMBER_FIELDS) {
            baseMember.set(baseMemberField, saveMember.get(baseMemberField));
        }
    }

    @Override
    public EntityMemberExcelVO createExcelVo() {
        return new EntityMemberExcelVO();
    }

    @Override
    public DynamicObject toMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {
        DynamicObject memberObject = super.toMemberObject(excelVO, updateObjects);
        if (memberObject != null) {
            EntityMemberExcelVO _excelVO = (EntityMemberExcelVO) excelVO;
            memberObject.set("isinnerorg", _excelVO.isInnerOrg());
            // Stores the resolved currency id, not the code read from the sheet.
            memberObject.set("defcurrency", _excelVO.getDefCurrencyId());
        }
        return memberObject;
    }
}

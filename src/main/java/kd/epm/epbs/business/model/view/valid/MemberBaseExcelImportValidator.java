/*
 * Validator for base member Excel imports. Its batchValid returns the result of the inherited
 * data-type check as is.
 */
package kd.epm.epbs.business.model.view.valid;

import java.util.Map;

import kd.epm.epbs.business.model.view.bean.vo.IMemberVO;
import kd.epm.epbs.business.model.view.context.MemberContext;

public class MemberBaseExcelImportValidator extends MemberValidator {

    public MemberBaseExcelImportValidator(MemberContext context) {
        super(context);
    }

    /**
     * Static factory that returns a new validator bound to the given context.
     */
    public static MemberValidator getValidator(MemberContext context) {
        return new MemberBaseExcelImportValidator(context);
    }

    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> valid = super.batchValid(members);
        if (valid.isOk()) {
        }
        return valid;
    }

}

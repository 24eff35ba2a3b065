/*
 * Turns an imported debit/credit cell into the stored direction index for an account member. The
 * result depends on the member's data type, so the data type must already be set, for example
 * through transDataType.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;

public class AccountMemberExcelVO extends MemberExcelVO {

    private String drcrdirect;
    /**
    * 获得 drcrdirect
    * @return drcrdirect
    */
    public String getDrcrdirect() {
        return drcrdirect;
    }



    /**
     * For the default and currency data types, the value starts at the debit-plus index. Any enum
     * whose "(index)" marker appears in the cell then replaces it, and a later enum in values()
     * order overrides an earlier match. A null cell keeps the starting value, and matching NONE
     * throws KDBizException. Every other data type always gets NONE.
     */
    public void transDrcrdirect(String drcrdirectStr) {

        String dataType = getDataType();
        if (MemberDataTypeEnum.DEFAULT.getCode().equals(dataType) || MemberDataTypeEnum.CURRENCY.getCode().equals(dataType)) {

            this.drcrdirect = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getIndex();
            if (drcrdirectStr == null) {
                return;
            }

            for (DrCRDirectEnum e : DrCRDirectEnum.values()) {
                if (drcrdirectStr.contains("(" + e.getIndex() + ")")) {
                    if (e == DrCRDirectEnum.NONE) {
                        throw new KDBizException(ResManager.loadKDString("数据类型为“默认”、“货币”时，借贷算法不允许选择“无”。", "AccountMemberExcelVO_1", "epm-epbs-business", new Object[0]));
                    }
                    this.drcrdirect = e.getIndex();
                }
            }

        }else{
            this.drcrdirect = DrCRDirectEnum.NONE.getIndex();
        }


    }
}

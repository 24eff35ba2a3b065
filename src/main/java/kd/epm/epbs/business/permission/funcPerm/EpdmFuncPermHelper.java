/*
 * Tells whether the EPDM app type has at least one business administrator, by asking
 * BizAdminHelper for admin ids through an AppTypeAdminContext and testing the result for
 * emptiness.
 */
package kd.epm.epbs.business.permission.funcPerm;

import kd.epm.epbs.business.permission.admin.AppTypeAdminContext;
import kd.epm.epbs.business.permission.admin.BizAdminHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

public class EpdmFuncPermHelper {

    public static boolean hasEpdmAdminPerm(){
        return CollectionUtils.isNotEmpty(
                BizAdminHelper.getAdminIds(
                        new AppTypeAdminContext(AppTypeEnum.EPDM)
                )
        );
    }

}

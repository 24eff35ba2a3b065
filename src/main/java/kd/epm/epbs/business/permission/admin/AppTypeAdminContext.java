/*
 * Fixes an AdminContext's admin type to EPBS_APPTYPE and passes the user id and app types to the
 * parent constructors.
 */
package kd.epm.epbs.business.permission.admin;

import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;

public class AppTypeAdminContext extends AdminContext {

	public AppTypeAdminContext(AppTypeEnum ...appTypes) {
		super(BizAdminTypeEnum.EPBS_APPTYPE, appTypes);
	}
	
	public AppTypeAdminContext(long userId, AppTypeEnum ...appTypes) {
		super(BizAdminTypeEnum.EPBS_APPTYPE, userId, appTypes);
	}
}

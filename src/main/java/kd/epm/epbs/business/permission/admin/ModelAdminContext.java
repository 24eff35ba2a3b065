/*
 * Fixes an AdminContext's admin type to EPBS_MODEL and passes the user id and app types to the
 * parent.
 */
package kd.epm.epbs.business.permission.admin;

import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;

public class ModelAdminContext extends AdminContext {

	public ModelAdminContext(AppTypeEnum ...appTypes) {
		super(BizAdminTypeEnum.EPBS_MODEL, appTypes);
	}
	
	public ModelAdminContext(long userId, AppTypeEnum ...appTypes) {
		super(BizAdminTypeEnum.EPBS_MODEL, userId, appTypes);
	}
}

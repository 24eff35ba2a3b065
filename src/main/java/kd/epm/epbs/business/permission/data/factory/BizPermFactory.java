/*
 * Gives callers the shared BizDataPermService instance through the IBizRecordPermService
 * interface, so they depend only on the interface.
 */
package kd.epm.epbs.business.permission.data.factory;

import kd.epm.epbs.business.permission.data.service.BizDataPermService;
import kd.epm.epbs.business.permission.data.service.IBizRecordPermService;

/**
 * The service that answers business record permissions.
 */
public class BizPermFactory {

    public static IBizRecordPermService getInstance() {
        return BizDataPermService.INSTANCE;
    }
}

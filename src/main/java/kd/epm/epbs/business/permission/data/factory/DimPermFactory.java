package kd.epm.epbs.business.permission.data.factory;

import kd.epm.epbs.business.permission.data.service.DimPermService;
import kd.epm.epbs.business.permission.data.service.IDimPermService;

/**
 * The service that answers dimension member permissions.
 */
public class DimPermFactory {

    public static IDimPermService getInstance() {
        return DimPermService.INSTANCE;
    }
}

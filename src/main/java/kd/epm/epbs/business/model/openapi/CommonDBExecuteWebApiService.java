/*
 * Same database query service as its parent, but published at the web API address, with the
 * once-per-account upgrade.
 */
package kd.epm.epbs.business.model.openapi;

public class CommonDBExecuteWebApiService extends CommonDBExecuteOpenApiService {
    @Override
    public String getUrl() {
        // The upgrade is called directly because this class does not extend the web API base.
        AbstractCommonWebApiService.upgradle();
        return "epbs_mc_webapi";
    }

}

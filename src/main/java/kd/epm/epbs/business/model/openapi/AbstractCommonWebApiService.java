/*
 * Web API variant of the common execute service: reading the URL first runs a platform web API
 * upgrade, at most once per account ID recorded in this JVM.
 */
package kd.epm.epbs.business.model.openapi;

import kd.bos.context.RequestContext;
import kd.epm.epbs.business.erp.service.ErpIscIntegrateService;

public abstract class AbstractCommonWebApiService extends AbstractCommonExecuteOpenApiService {
    /**
     * Comma-joined account IDs already upgraded, shared by all subclasses; for example after
     * account 5 it holds ",,5".
     */
    private static String accountIds = ",";
    public static void upgradle() {
        // Appending a comma and wrapping the ID in commas gives a whole-token match, so ",,5,"
        // matches account 5 but not account 50.
        if((accountIds + ",").contains("," + RequestContext.getOrCreate().getAccountId() + ",")) {
            return;
        }
        // The append and the upgrade run under the class lock, so two threads cannot interleave
        // them.
        synchronized (AbstractCommonWebApiService.class) {
            accountIds += "," + RequestContext.getOrCreate().getAccountId();
            ErpIscIntegrateService.upgradeWebApi();
        }
    }
    @Override
    public String getUrl() {
        upgradle();
        return "epbs_mc_webapi";
    }
}

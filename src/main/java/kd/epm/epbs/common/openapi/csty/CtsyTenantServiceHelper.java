package kd.epm.epbs.common.openapi.csty;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The tenants linked with this one (epbs_csty_tenant): the master tenant (ismaster) and the child
 * tenants, each with its code, account and the integration data source that reaches it.
 */
public class CtsyTenantServiceHelper {

    private static final String ENTITY = "epbs_csty_tenant";

    private static final String FIELDS = "id,number,name,tenantcode,accountid,ismaster,iscdatasource";

    public static CstyTenantInfo get(Long tenantId) {
        return toInfo(getTenantInfo(tenantId));
    }

    public static CstyTenantInfo get(String tenantCode, String accountId) {
        DynamicObject dy = QueryServiceHelper.queryOne(ENTITY, FIELDS,
                new QFilter[]{new QFilter("tenantcode", "=", tenantCode), new QFilter("accountid", "=", accountId)});
        if (dy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到租户信息：%1$s，%2$s", "CtsyTenantServiceHelper_1",
                    "epm-epbs-common"), tenantCode, accountId));
        }
        return toInfo(dy);
    }

    /**
     * Number of the integration data source that reaches the linked tenant of the code and
     * account; null when it has none.
     */
    public static String queryDsNumber(String tenantCode, String accountId) {
        DynamicObject dy = QueryServiceHelper.queryOne(ENTITY, "iscdatasource",
                new QFilter[]{new QFilter("tenantcode", "=", tenantCode), new QFilter("accountid", "=", accountId)});
        return dy == null ? null : dy.getString("iscdatasource");
    }

    /**
     * Number of the integration data source that reaches this tenant.
     */
    public static String queryLocalDsNumber() {
        RequestContext ctx = RequestContext.getOrCreate();
        return queryDsNumber(ctx.getTenantCode(), ctx.getAccountId());
    }

    /**
     * The linked tenant's record.
     */
    public static DynamicObject getTenantInfo(Long tenantId) {
        DynamicObject dy = QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "=", tenantId)});
        if (dy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到租户信息：%s", "CtsyTenantServiceHelper_2",
                    "epm-epbs-common"), tenantId));
        }
        return dy;
    }

    /**
     * The master tenant's record.
     */
    public static DynamicObject getMasterCtsyTenantDy() {
        DynamicObject dy = QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[]{new QFilter("ismaster", "=", true)});
        if (dy == null) {
            throw new KDBizException(ResManager.loadKDString("找不到主租户信息。", "CtsyTenantServiceHelper_3", "epm-epbs-common"));
        }
        return dy;
    }

    /**
     * Number of the integration data source of each of the tenants that has one, by record id.
     */
    public static Map<Long, String> queryIscDataSourceMap(Collection<Long> tenantIds) {
        Map<Long, String> result = new HashMap<>(tenantIds.size());
        QueryServiceHelper.query(ENTITY, "id,iscdatasource", new QFilter[]{new QFilter("id", "in", tenantIds)})
                .forEach(dy -> {
                    String dsNumber = dy.getString("iscdatasource");
                    if (dsNumber != null && !dsNumber.isEmpty()) {
                        result.put(dy.getLong("id"), dsNumber);
                    }
                });
        return result;
    }

    /**
     * This tenant as the linked tenant knows it: "tenant code:record id of the linked tenant:account".
     */
    public static String getCurTenantInfo(Long tenantId) {
        RequestContext ctx = RequestContext.getOrCreate();
        return String.format("%s:%s:%s", ctx.getTenantCode(), tenantId, ctx.getAccountId());
    }

    private static CstyTenantInfo toInfo(DynamicObject dy) {
        return new CstyTenantInfo(dy.getLong("id"), dy.getString("tenantcode"), dy.getString("accountid"), dy.getString("name"));
    }
}

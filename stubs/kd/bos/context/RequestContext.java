// Stand-in for the platform's request context: one user, tenant and account, taken from system
// properties (epbs.user.id, epbs.user.name, epbs.tenant, epbs.account, epbs.lang) with fixed defaults.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;
import kd.bos.tenant.TenantInfo;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private final long userId = Long.getLong("epbs.user.id", 1L);
    private final String userName = System.getProperty("epbs.user.name", "administrator");
    private final String tenantId = System.getProperty("epbs.tenant", "epbs");
    private final String accountId = System.getProperty("epbs.account", "1");
    private final String traceId = Long.toHexString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    private long orgId = Long.getLong("epbs.org.id", 100000L);

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantId;
    }

    public TenantInfo getTenantInfo() {
        return new TenantInfo(tenantId);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public long getOrgId() {
        return orgId;
    }

    /**
     * Gives a fixed loopback address in this stub, whereas the platform's request context gives
     * the IP address the current user logged in from.
     */
    public String getLoginIP() {
        return "127.0.0.1";
    }

    public Lang getLang() {
        return Lang.from(System.getProperty("epbs.lang", "zh_CN"));
    }
}

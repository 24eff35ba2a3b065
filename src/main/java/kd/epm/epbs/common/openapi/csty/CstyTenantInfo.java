/*
 * Immutable holder of one linked tenant's values, all set once in the constructor; the tenant code
 * and account id fulfil ITenantInfo, while the record id and name are extra.
 */
package kd.epm.epbs.common.openapi.csty;

import java.io.Serializable;

import kd.epm.epbs.common.util.epdm.ITenantInfo;

/**
 * A tenant linked with this one (epbs_csty_tenant): its record id, code, account and name.
 */
public class CstyTenantInfo implements ITenantInfo, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it may be null; getId returns it as is.
     */
    private final Long id;

    private final String tenantCode;

    private final String accountId;

    private final String name;

    public CstyTenantInfo(Long id, String tenantCode, String accountId, String name) {
        this.id = id;
        this.tenantCode = tenantCode;
        this.accountId = accountId;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    /**
     * Together with getAccountId, this is what code that takes any ITenantInfo reads to reach the
     * tenant.
     */
    @Override
    public String getTenantCode() {
        return tenantCode;
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }
}

package kd.epm.epbs.common.util.epdm;

/**
 * A tenant an open API call goes to: its code and the account in it.
 */
public interface ITenantInfo {

    String getTenantCode();

    String getAccountId();
}

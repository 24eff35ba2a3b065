/*
 * Adds a tenant name to a target row for F7 selection. The loading constructor fills only the
 * inherited fields, so tenantName stays null until setTenantName is called.
 */
package kd.epm.epbs.business.erp.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下发方案目标 F7选择项
 */
public class McSchemeTarSelectBean extends McSchemeTarBean {

    private String tenantName;

    public McSchemeTarSelectBean(DynamicObject loadDynamicObject) {
        super(loadDynamicObject);
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }
}

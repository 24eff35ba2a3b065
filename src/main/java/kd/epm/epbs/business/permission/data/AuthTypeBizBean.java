/*
 * Extends InfoBean with an IAuthType, an entity number and a duplicate-free list of tab enums.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.bean.IAuthType;
import kd.epm.epbs.common.bean.InfoBean;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;

/**
 * 权限类型权限业务对象
 */
public class AuthTypeBizBean extends InfoBean<String> {

    private IAuthType authType;
    /**
     * 实体
     */
    private String entityNumber;

    private List<AuthTypeTabEnum> authTypeTabs;

    /**
     * Sets only the auth type; the other constructor passes id, number and name to InfoBean and
     * leaves authType null.
     */
    public AuthTypeBizBean(IAuthType type){
        authType = type;
    }
    public AuthTypeBizBean(Long id, String number, String name) {
        super(id, number, name);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns null until addAuthTypeTab is first called.
     */
    public List<AuthTypeTabEnum> getAuthTypeTabs() {
        return authTypeTabs;
    }

    /**
     * Creates the list on first use and keeps insertion order, skipping a tab that is already
     * present.
     */
    public void addAuthTypeTab(AuthTypeTabEnum tabEnum) {
        if (authTypeTabs == null){
            authTypeTabs = new ArrayList<>(2);
        }
        if (!authTypeTabs.contains(tabEnum)) {
            authTypeTabs.add(tabEnum);
        }
    }

    public IAuthType getAuthType() {
        return authType;
    }

    public void setAuthType(IAuthType authType) {
        this.authType = authType;
    }
}

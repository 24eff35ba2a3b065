/*
 * Holds one DataPermValEnum verdict, a full-permission flag and an optional collection of
 * PermStatus details, which stays null until setPermStatuses is called.
 */
package kd.epm.epbs.business.permission.bean;

import java.util.Collection;

import kd.epm.epbs.common.enums.DataPermValEnum;

public class PermCheckResult {
    DataPermValEnum permValEnum;
    private boolean hasAllPerm;
    Collection<PermStatus> permStatuses;
    /**
     * Defaults hasAllPerm to false.
     */
    public PermCheckResult(DataPermValEnum permValEnum){
        this(permValEnum, false);
    }

    /**
     * hasAllPerm can be set only through a constructor, because no setter exists for it.
     */
    public PermCheckResult(DataPermValEnum permValEnum, boolean hasAllPerm) {
        this.permValEnum = permValEnum;
        this.hasAllPerm = hasAllPerm;
    }

    public void setPermStatuses(Collection<PermStatus> cols) {
        this.permStatuses = cols;
    }

    public DataPermValEnum getPermValEnum() {
        return permValEnum;
    }

    public void setPermValEnum(DataPermValEnum permValEnum) {
        this.permValEnum = permValEnum;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public Collection<PermStatus> getPermStatuses() {
        return permStatuses;
    }
}

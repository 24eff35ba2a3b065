/*
 * Extends F7SelectVO with an entity number, which is supplied at construction together with the
 * id, number and name passed to the parent.
 */
package kd.epm.epbs.business.permission.bean;

import kd.epm.epbs.business.treelist.F7SelectVO;

public class PermMemberF7SelectVO extends F7SelectVO {

    private String entityNumber;
    /**
     * 构造器
     *
     */
    public PermMemberF7SelectVO(long dataId, String number, String name, String entityNumber) {
        super(dataId, number, name);
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}

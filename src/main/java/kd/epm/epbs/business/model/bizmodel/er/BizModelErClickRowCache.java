/*
 * Holds one value, the id of the clicked base-data field, through a plain getter and setter.
 */
package kd.epm.epbs.business.model.bizmodel.er;

public class BizModelErClickRowCache {
    /**
     * 点击的基础资料字段id
     */
    private String filedId;

    public String getFiledId() {
        return filedId;
    }

    public void setFiledId(String filedId) {
        this.filedId = filedId;
    }


}

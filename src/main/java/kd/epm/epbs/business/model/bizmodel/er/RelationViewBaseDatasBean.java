/*
 * Serializable bean for one base-data value of a relation view. It holds the view id, a value flag
 * that starts as "0", an enable-switch flag that starts false, and the value itself as a string.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import java.io.Serializable;

public class RelationViewBaseDatasBean implements Serializable {

    //业务模型视图id
    private String bdVid;

    //值标识
    private String bdVflag = "0";

    //切换启用状态
    private Boolean bdEnableFlag=false;

    //基础数据值
    private String bdValue;

    public String getBdVid() {
        return bdVid;
    }

    public void setBdVid(String bdVid) {
        this.bdVid = bdVid;
    }

    public Boolean getBdEnableFlag() {
        return bdEnableFlag;
    }

    public void setBdEnableFlag(Boolean bdEnableFlag) {
        this.bdEnableFlag = bdEnableFlag;
    }

    public String getBdValue() {
        return bdValue;
    }

    /**
     * Returns "0" until a setter stores another string; the setter accepts any string, including
     * null.
     */
    public String getBdVflag() {
        return bdVflag;
    }

    public void setBdVflag(String bdVflag) {
        this.bdVflag = bdVflag;
    }

    public void setBdValue(String bdValue) {
        this.bdValue = bdValue;
    }
}

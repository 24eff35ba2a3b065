/*
 * Adds the inner-organization flag and the default currency id that an entity member row carries
 * on top of the common member import fields.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import kd.epm.epbs.common.model.bean.ViewBean;

public class EntityMemberExcelVO extends MemberExcelVO{
    private boolean isInnerOrg;
    private long defCurrencyId;
    /**
    * 获得 是否内部单位
    * @return isInnerOrg
    */
    public boolean isInnerOrg() {
        return isInnerOrg;
    }
    /**
    * 设置 是否内部单位
    * @param isInnerOrg
    */
    public void setInnerOrg(boolean isInnerOrg) {
        this.isInnerOrg = isInnerOrg;
    }
    /**
    * 获得 defCurrencyId
    * @return defCurrencyId
    */
    public long getDefCurrencyId() {
        return defCurrencyId;
    }
    /**
    * 设置 defCurrencyId
    * @param defCurrencyId
    */
    public void setDefCurrencyId(long defCurrencyId) {
        this.defCurrencyId = defCurrencyId;
    }

    /**
     * A null cell falls back to whatever viewBean.isConsolidation() returns. Otherwise the flag is
     * true only when the text contains "(1)", so an empty string gives false rather than the view
     * default.
     */
    public void transIsInnerOrg(ViewBean viewBean, String isInnerOrgStr){
        if (isInnerOrgStr == null) {
            this.isInnerOrg = viewBean.isConsolidation();
        }else{
            this.isInnerOrg = isInnerOrgStr.contains("(1)");
        }
    }
}

/*
 * Extends PermMemberBean with dimension member details; getInfoDim packs the id, memberid and
 * entityNumber into one string joined by a full-width ampersand, and setInfoDim unpacks such a
 * string back into the bean.
 */
package kd.epm.epbs.business.permission.bean;

import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.IDUtils;

public class PermDimMemberBean extends PermMemberBean {
    /**
     * String fields start empty rather than null, so getInfoDim prints "null" only for values
     * explicitly set to null.
     */
    private String memberid = "";
    private int scope = 10;
    private String dimnumber = "";
    private String entityNumber = "";
    private String name = "";
    private String viewName;
    private String[] disableFields;
    public PermDimMemberBean(long pkId){
        super(pkId);
    }

    public PermDimMemberBean(){
    }

    public String getMemberid() {
        return memberid;
    }

    public void setMemberid(String memberid) {
        this.memberid = memberid;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getInfoDim(){
        // Example: pkId 5, memberid "m1" and entityNumber "e1" give "5＆m1＆e1".
        return super.getPkId() + "＆" + getMemberid() + "＆" + getEntityNumber();
    }
    public void setInfoDim(String infoDim){
        // Input that StringUtils.isEmpty rejects leaves the bean unchanged.
        if (StringUtils.isEmpty(infoDim)){
            return;
        }
        // The full-width ampersand has no regex meaning, so split matches it literally; trailing
        // empty parts are dropped, so "5＆m1＆" yields only two parts.
        String[] split = infoDim.split("＆");
        // The first part is always parsed as the id; memberid and entityNumber change only when
        // there are exactly three parts, so "5＆m1" updates only the id.
        super.setPkId(IDUtils.toLong(split[0]));
        if (split.length == 3){
            this.memberid = split[1];
            this.setEntityNumber(split[2]);
        }

    }

    public String[] getDisableFields() {
        return disableFields;
    }

    public void setDisableFields(String... disableFields) {
        this.disableFields = disableFields;
    }
}

/*
 * Serializable result of a reference check. It carries flags for error, existing data and existing
 * references, plus the business type of the reference, which getRefTypeName turns into display
 * text.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import java.io.Serializable;

import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public class ModelErRefResponse implements Serializable {

    /**
     * All three flags start false, so a new response reads as no error, no data and no reference
     * until a setter changes them.
     */
    private Boolean errorFlag=false;
    //是否有单据
    private Boolean hasData=false;
    //是否有引用
    private Boolean hasRef=false;
    /**
     * 引用的业务类型。
     */
    private RefBizTypeEnum refBizTypeEnum;


    public Boolean getErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(Boolean errorFlag) {
        this.errorFlag = errorFlag;
    }

    public Boolean getHasData() {
        return hasData;
    }

    public void setHasData(Boolean hasData) {
        this.hasData = hasData;
    }

    public Boolean getHasRef() {
        return hasRef;
    }

    public void setHasRef(Boolean hasRef) {
        this.hasRef = hasRef;
    }

    public RefBizTypeEnum getRefBizTypeEnum() {
        return refBizTypeEnum;
    }

    public void setRefBizTypeEnum(RefBizTypeEnum refBizTypeEnum) {
        this.refBizTypeEnum = refBizTypeEnum;
    }

    /**
     * Returns the description of the enum's name, or an empty string when no reference type is
     * set, so callers get text without checking for null.
     */
    public String getRefTypeName(){
        if(refBizTypeEnum!=null){
            return refBizTypeEnum.getName().getDescription();
        }
        return "";
    }
}

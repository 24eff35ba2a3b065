/*
 * Abstract, serializable context passed to F7 base-data selection. It carries the admin-only flag,
 * the source application type and the model entity number. Subclasses supply the effective and
 * limited model ids, and genQFilter turns the effective ids into an id-in filter.
 */
package kd.epm.epbs.business.bd;

import java.io.Serializable;
import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * @description: 辅助F7参数传递组织控制，也可以其他条件传递，做一些全局上的context
 * @title: F7ParamContext
 */
public abstract class F7ParamContext implements Serializable {

    private static final long serialVersionUID = -6201633528243709267L;
    /**
     * Defaults to epbs_model until the setter replaces it.
     */
    protected String modelEntityNumber = "epbs_model";

    /**
     * 默认非仅管理员
     * */
    private boolean isOnlyMananger;

    private AppTypeEnum srcAppType;

    public void setOnlyManager(boolean isManager){
        this.isOnlyMananger = isManager;
    }

    public boolean isOnlyManager(){
        return this.isOnlyMananger;
    }


    public AppTypeEnum getSrcAppType() {
        return srcAppType;
    }

    public void setSrcAppType(AppTypeEnum srcAppType) {
        this.srcAppType = srcAppType;
    }

    public void setSrcAppNum(String appNum) {
        // Whatever getEnumByAppnum returns is stored without a check.
        this.setSrcAppType(AppTypeEnum.getEnumByAppnum(appNum));
    }

    /**
     * 有效的模型id
     */
    public abstract Collection<Long> getEffectiveModelIds();

    public abstract Collection<Long> getLimitedModelIds();

    /**
     * 过滤后的模型
     */
    public QFilter genQFilter() {
        // Calls getEffectiveModelIds on every invocation, so each filter reflects the subclass's
        // result at that moment.
        return new QFilter("id", "in", getEffectiveModelIds());
    }


    public String getModelEntityNumber() {
        return modelEntityNumber;
    }

    public void setModelEntityNumber(String modelEntityNumber) {
        this.modelEntityNumber = modelEntityNumber;
    }
}

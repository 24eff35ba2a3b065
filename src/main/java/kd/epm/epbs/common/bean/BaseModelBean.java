package kd.epm.epbs.common.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * The cached basics of a model (epbs_model): the model every application of the suite shares. A
 * bean with id 0 stands for a model that was not found.
 */
public class BaseModelBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String showNumber;

    /**
     * Number of the application the model was created in; its entities carry this prefix.
     */
    private String srcAppNum;

    private ILocaleString name;

    public BaseModelBean() {
    }

    public BaseModelBean(long id, String showNumber, String srcAppNum) {
        this.id = id;
        this.showNumber = showNumber;
        this.srcAppNum = srcAppNum;
    }

    public BaseModelBean(long id, String showNumber, String srcAppNum, ILocaleString name) {
        this(id, showNumber, srcAppNum);
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getSrcAppNum() {
        return srcAppNum;
    }

    public ILocaleString getName() {
        return name;
    }

    /**
     * The application the model was created in.
     */
    /**
     * The name in the current language; null without a name.
     */
    public String getNameString() {
        return name == null ? null : name.getLocaleValue();
    }

    public AppTypeEnum getAppTypeEnum() {
        return AppTypeEnum.getEnumByAppnum(srcAppNum);
    }
}

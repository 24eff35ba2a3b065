package kd.epm.epbs.common.model.bean;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.bean.BaseModelBean;

/**
 * A model (epbs_model) as the model cache keeps it: its basics and its number.
 */
public class ModelBean extends BaseModelBean {

    private static final long serialVersionUID = 1L;

    private String number;

    public ModelBean() {
    }

    public ModelBean(long id, String number, String showNumber, String srcAppNum, ILocaleString name) {
        super(id, showNumber, srcAppNum, name);
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getNameString() {
        return getName() == null ? null : getName().getLocaleValue();
    }
}

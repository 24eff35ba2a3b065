package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * The value a member has for one custom property: the number of the chosen value of an
 * enumerated property, or the text of a text or time property.
 */
public class MemberPropBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PropBean propBean;

    private final String propValueNumber;

    public MemberPropBean(PropBean propBean, String propValueNumber) {
        this.propBean = propBean;
        this.propValueNumber = propValueNumber;
    }

    public PropBean getPropBean() {
        return propBean;
    }

    public String getPropValueNumber() {
        return propValueNumber;
    }
}

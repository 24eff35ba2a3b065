package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * The cached basics of a model (epbs_model). A bean with id 0 stands for a model that was not
 * found.
 */
public class BaseModelBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String showNumber;

    public BaseModelBean() {
    }

    public BaseModelBean(long id, String showNumber) {
        this.id = id;
        this.showNumber = showNumber;
    }

    public long getId() {
        return id;
    }

    public String getShowNumber() {
        return showNumber;
    }
}

package kd.epm.epbs.common.cache.model;

import java.io.Serializable;

/**
 * A dimension of a model, named by its number.
 */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    public Dimension(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

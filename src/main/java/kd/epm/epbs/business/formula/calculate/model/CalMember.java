package kd.epm.epbs.business.formula.calculate.model;

import java.io.Serializable;

/**
 * The member a common dimension of a calculation is fixed to.
 */
public class CalMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final String number;

    public CalMember(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}

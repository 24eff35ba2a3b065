package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * Id, number and name of an object.
 *
 * @param <T> type of the name
 */
public class InfoBean<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private T name;

    public InfoBean() {
    }

    public InfoBean(Long id, String number, T name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }
}

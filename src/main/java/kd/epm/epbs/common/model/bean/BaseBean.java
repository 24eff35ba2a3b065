package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * What every cached model object and setting has: its id, number and name.
 */
public class BaseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private ILocaleString name;

    public BaseBean() {
    }

    public BaseBean(long id, String number) {
        this.id = id;
        this.number = number;
    }

    /**
     * The id, boxed, as the member beans of the import rows give theirs; null while none is set (a
     * rule without a business model keeps such an empty bean).
     */
    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getName() {
        return name;
    }

    /**
     * The name in the current language, or null when there is none.
     */
    public String getNameString() {
        return name == null ? null : name.getLocaleValue();
    }
}

/*
 * Holds a permission tab's key and display name, both set through setters, and can also give the
 * name as a LocaleString.
 */
package kd.epm.epbs.business.permission.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * What a permission tab shows: its number (the tab key) and its name.
 */
public class TabBaseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A new LocaleString is built from the current name on each call.
     */
    public LocaleString getNameLocaleString() {
        return new LocaleString(name);
    }
}

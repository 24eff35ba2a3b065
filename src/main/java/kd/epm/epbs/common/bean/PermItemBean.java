/*
 * Immutable pair of a target form id and a permission item id, both fixed by the constructor.
 */
package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * A function permission item of an app's form.
 */
public class PermItemBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Form the permission item belongs to; final, so it never changes after construction.
     */
    private final String tarFormId;

    private final String permItemId;

    public PermItemBean(String tarFormId, String permItemId) {
        this.tarFormId = tarFormId;
        this.permItemId = permItemId;
    }

    public String getTarFormId() {
        return tarFormId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}

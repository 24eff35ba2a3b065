/*
 * Serializable pairing of a filter condition with a custom where text, carried together as one
 * derivation rule. Both come from the constructor and can be replaced through the setters; nothing
 * here reads or checks them.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

public class EPDMDimDerivationRule implements Serializable {
    public EPDMDimDerivationRule(EPDMFilter filter, String customWhere) {
        this.filter = filter;
        this.customWhere = customWhere;
    }

    private EPDMFilter filter;
    private String customWhere;

    public EPDMFilter getFilter() {
        return filter;
    }

    public void setFilter(EPDMFilter filter) {
        this.filter = filter;
    }

    public String getCustomWhere() {
        return customWhere;
    }

    public void setCustomWhere(String customWhere) {
        this.customWhere = customWhere;
    }
}

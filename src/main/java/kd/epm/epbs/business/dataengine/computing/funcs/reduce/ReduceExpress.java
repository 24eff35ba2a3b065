package kd.epm.epbs.business.dataengine.computing.funcs.reduce;

import kd.epm.epbs.business.dataengine.computing.AbsFuncExpress;

/**
 * A reduce operator call: the group-by fields, plus the parameters of AbsFuncExpress.
 */
public class ReduceExpress extends AbsFuncExpress {

    private String[] groups;

    public String[] getGroups() {
        return groups;
    }

    public void setGroups(String[] groups) {
        this.groups = groups;
    }
}

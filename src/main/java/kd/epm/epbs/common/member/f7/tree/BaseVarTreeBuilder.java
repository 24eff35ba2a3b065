package kd.epm.epbs.common.member.f7.tree;

import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

/**
 * Builds the tree of variables (e.g. the current period) the member picker offers.
 */
public abstract class BaseVarTreeBuilder {

    private final AbstractMemberF7Parameter f7Parameter;

    protected BaseVarTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    protected AbstractMemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }
}

/*
 * Adds nothing to BaseVarTreeBuilder; its protected constructor only passes the F7 parameter up.
 */
package kd.epm.epbs.business.model.f7;

import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseVarTreeBuilder;

import org.jetbrains.annotations.NotNull;

public class VarTreeBuilder extends BaseVarTreeBuilder {
    protected VarTreeBuilder(@NotNull AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }
}

/*
 * Member tree builder that adds nothing to BaseDynamicTreeBuilder; its protected constructor only
 * passes the selection parameter to the base class.
 */
package kd.epm.epbs.business.model.f7;

import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseDynamicTreeBuilder;

import org.jetbrains.annotations.NotNull;

public class MemberF7TreeBuilder extends BaseDynamicTreeBuilder {

    protected MemberF7TreeBuilder(@NotNull AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

}

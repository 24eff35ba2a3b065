package kd.epm.epbs.business.model.f7;

import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseDynamicTreeBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * The member tree of the member picker, as BaseDynamicTreeBuilder builds it.
 */
public class DynamicTreeBuilder extends BaseDynamicTreeBuilder {

    protected DynamicTreeBuilder(@NotNull AbstractMemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }
}

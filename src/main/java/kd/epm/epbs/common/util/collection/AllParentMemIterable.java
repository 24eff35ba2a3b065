package kd.epm.epbs.common.util.collection;

import java.util.function.Function;

import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Walks up from a member through its ancestors.
 */
public class AllParentMemIterable {

    /**
     * Hands each ancestor of the member to the function, nearest first, until the function gives
     * false or the root has been handed on.
     */
    public void getByFun(MemberBean member, Function<MemberBean, Boolean> fun) {
        MemberBean parent = member.getParent();
        while (parent != null) {
            if (!fun.apply(parent)) {
                return;
            }
            parent = parent.getParent();
        }
    }
}

package kd.epm.epbs.common.enums;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Ranges of members around a member of a dimension tree, stored by index (a permission row keeps
 * its scope as the index). Each range walks the tree through the members' children; a member
 * without children is a detail (leaf) member.
 */
public enum RangeEnum {

    ONLY(10, (m, c) -> c.accept(m)),

    DIRECTSUB_EXCLUDE(20, (m, c) -> children(m).forEach(c)),

    DIRECTSUB(30, (m, c) -> {
        c.accept(m);
        children(m).forEach(c);
    }),

    ALL_EXCLUDE(40, (m, c) -> descendants(m, c, e -> true)),

    ALL(50, (m, c) -> {
        c.accept(m);
        descendants(m, c, e -> true);
    }),

    ALL_DETAIL(60, (m, c) -> {
        if (isLeaf(m)) {
            c.accept(m);
        }
        descendants(m, c, RangeEnum::isLeaf);
    }),

    ALL_DETAIL_INCLUDE(70, (m, c) -> {
        c.accept(m);
        descendants(m, c, RangeEnum::isLeaf);
    }),

    ALL_DETAIL_NOT_INCLUDE(80, (m, c) -> descendants(m, c, RangeEnum::isLeaf)),

    ALL_NOTDETAIL(90, (m, c) -> {
        if (!isLeaf(m)) {
            c.accept(m);
        }
        descendants(m, c, e -> !isLeaf(e));
    }),

    ALL_NOTDETAIL_INCLUDE(100, (m, c) -> {
        c.accept(m);
        descendants(m, c, e -> !isLeaf(e));
    }),

    ALL_NOTDETAIL_NOT_INCLUDE(110, (m, c) -> descendants(m, c, e -> !isLeaf(e)));

    private final int index;

    private final RangeIterator iter;

    RangeEnum(int index, RangeIterator iter) {
        this.index = index;
        this.iter = iter;
    }

    public int getIndex() {
        return index;
    }

    public RangeIterator getIter() {
        return iter;
    }

    /**
     * The range stored under the index, or null for an unknown index.
     */
    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }

    private static List<MemberBean> children(MemberBean member) {
        List<MemberBean> children = member.getChildren();
        return children == null ? Collections.emptyList() : children;
    }

    private static boolean isLeaf(MemberBean member) {
        return children(member).isEmpty();
    }

    /**
     * Depth first, parents before their children; only the members the test accepts are handed
     * on, but the walk goes through all of them.
     */
    private static void descendants(MemberBean member, Consumer<MemberBean> consumer,
                                    Predicate<MemberBean> test) {
        for (MemberBean child : children(member)) {
            if (test.test(child)) {
                consumer.accept(child);
            }
            descendants(child, consumer, test);
        }
    }

    /**
     * Hands each member of the range around a member to the consumer.
     */
    @FunctionalInterface
    public interface RangeIterator {

        void get(MemberBean member, Consumer<MemberBean> consumer);
    }
}

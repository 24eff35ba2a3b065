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

    ONLY(10, new MultiLangEnumBridge("仅自身", "RangeEnum_1", "epm-epbs-common"), (m, c) -> c.accept(m)),

    DIRECTSUB_EXCLUDE(20, new MultiLangEnumBridge("直接下级（不含自身）", "RangeEnum_2", "epm-epbs-common"), (m, c) -> children(m).forEach(c)),

    DIRECTSUB(30, new MultiLangEnumBridge("自身及直接下级", "RangeEnum_3", "epm-epbs-common"), (m, c) -> {
        c.accept(m);
        children(m).forEach(c);
    }),

    ALL_EXCLUDE(40, new MultiLangEnumBridge("所有下级（不含自身）", "RangeEnum_4", "epm-epbs-common"), (m, c) -> descendants(m, c, e -> true)),

    ALL(50, new MultiLangEnumBridge("自身及所有下级", "RangeEnum_5", "epm-epbs-common"), (m, c) -> {
        c.accept(m);
        descendants(m, c, e -> true);
    }),

    ALL_DETAIL(60, new MultiLangEnumBridge("所有明细成员", "RangeEnum_6", "epm-epbs-common"), (m, c) -> {
        if (isLeaf(m)) {
            c.accept(m);
        }
        descendants(m, c, RangeEnum::isLeaf);
    }),

    ALL_DETAIL_INCLUDE(70, new MultiLangEnumBridge("自身及所有明细下级", "RangeEnum_7", "epm-epbs-common"), (m, c) -> {
        c.accept(m);
        descendants(m, c, RangeEnum::isLeaf);
    }),

    ALL_DETAIL_NOT_INCLUDE(80, new MultiLangEnumBridge("所有明细下级（不含自身）", "RangeEnum_8", "epm-epbs-common"), (m, c) -> descendants(m, c, RangeEnum::isLeaf)),

    ALL_NOTDETAIL(90, new MultiLangEnumBridge("所有非明细成员", "RangeEnum_9", "epm-epbs-common"), (m, c) -> {
        if (!isLeaf(m)) {
            c.accept(m);
        }
        descendants(m, c, e -> !isLeaf(e));
    }),

    ALL_NOTDETAIL_INCLUDE(100, new MultiLangEnumBridge("自身及所有非明细下级", "RangeEnum_10", "epm-epbs-common"), (m, c) -> {
        c.accept(m);
        descendants(m, c, e -> !isLeaf(e));
    }),

    ALL_NOTDETAIL_NOT_INCLUDE(110, new MultiLangEnumBridge("所有非明细下级（不含自身）", "RangeEnum_11", "epm-epbs-common"), (m, c) -> descendants(m, c, e -> !isLeaf(e)));

    private final int index;

    private final MultiLangEnumBridge name;

    private final RangeIterator iter;

    RangeEnum(int index, MultiLangEnumBridge name, RangeIterator iter) {
        this.index = index;
        this.name = name;
        this.iter = iter;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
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

    /**
     * The range stored under the index given as text, or null for a blank or unknown index.
     */
    public static RangeEnum getRangeByVal(String index) {
        if (index == null || !index.trim().matches("-?\\d+")) {
            return null;
        }
        return getRangeByVal(Integer.parseInt(index.trim()));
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

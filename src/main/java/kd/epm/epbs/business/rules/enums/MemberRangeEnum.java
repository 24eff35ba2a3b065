package kd.epm.epbs.business.rules.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Defines member ranges, each as a function from a `MemberBean` to the list of members it covers,
 * and maps the common `RangeEnum` values onto them. Callers convert a `RangeEnum` with
 * `getMemberRangeEnumFromRangeEnum`, then call `memberList` on the chosen constant to expand a
 * member.
 */
public enum MemberRangeEnum {

    B(new MultiLangEnumBridge("所有下级_仅明细成员", "RangeEnum_8", "epm-epbs-common"),
            MemberBean::getAllChildrenOnlyLeaf),
    C(new MultiLangEnumBridge("直接下级_不含自己", "RangeEnum_2", "epm-epbs-common"),
            memberBean -> memberBean.getChildren()),

    D(new MultiLangEnumBridge("所有下级_不含自己", "RangeEnum_4", "epm-epbs-common"),
            memberBean -> memberBean.getAllChildren()),

    /**
     * Copies the descendant list before adding the member itself at the end, so the list returned
     * by `getAllChildren` is never modified.
     */
    H(new MultiLangEnumBridge("所有下级_含自己", "RangeEnum_5", "epm-epbs-common"),
            memberBean -> {
                List<MemberBean> allChildren = memberBean.getAllChildren();
                List<MemberBean> allChildrenAndSelf = new ArrayList<>(allChildren);
                allChildrenAndSelf.add(memberBean);
                return allChildrenAndSelf;
            });
    ;

    private final MultiLangEnumBridge multiLangEnumBridge;

    private final Function<MemberBean, List<MemberBean>> memberList;

    MemberRangeEnum(MultiLangEnumBridge multiLangEnumBridge, Function<MemberBean, List<MemberBean>> memberList) {
        this.multiLangEnumBridge = multiLangEnumBridge;
        this.memberList = memberList;
    }

    public List<MemberBean> memberList(MemberBean bean) {
        return memberList.apply(bean);
    }

    /**
     * Supports only four ranges: `ALL_DETAIL`→`B`, `DIRECTSUB_EXCLUDE`→`C`, `ALL_EXCLUDE`→`D`,
     * `ALL`→`H`. Any other value throws `KDBizException`, and a null argument throws
     * `NullPointerException` from the switch.
     */
    public static MemberRangeEnum getMemberRangeEnumFromRangeEnum(RangeEnum rangeEnum) {
        switch (rangeEnum) {
            case ALL_DETAIL:
                return B;
            case DIRECTSUB_EXCLUDE:
                return C;
            case ALL_EXCLUDE:
                return D;
            case ALL:
                return H;
            default:
                // The message lists the localized labels of all constants here, joined with
                // commas, as the supported choices.
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "当前范围规则暂时不支持，目前仅能支持%s。", "MemberRangeEnum_2",
                        "epm-epbs-business"),
                        Arrays.stream(MemberRangeEnum.values()).map(value -> value.multiLangEnumBridge.loadKDString())
                                .collect(Collectors.joining(",")))
                );
        }
    }
}

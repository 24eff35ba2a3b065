/*
 * Decides whether a member may be given a new child. On the first rule it breaks, it throws a
 * KDBizException with a localized message. Every overload ends in the MemberBean version, which
 * runs its rules in a fixed order: none member, disabled, a dimension-type rule, shared member,
 * then an optional manage-permission check. The other overloads only locate the parent and pick
 * the flags.
 */
package kd.epm.epbs.business.model.view.valid;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.model.memberic.MemberIcUtils;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.PeriodTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.IDUtils;

public class MemberAddNewValidUtil {

    /**
     * Import path: the preset-period rule is always applied, and the permission check is left to
     * the caller.
     */
    public static void checkByImport(EpbsModelCache modelCache, EpbsMemberCache memberCache, long parentId, boolean checkPermission) {
        check(modelCache, memberCache, parentId, true, checkPermission);
    }

    /**
     * Resolves the parent through the member cache for the model and the parent's dimension. A
     * parent row that is missing from that cache is skipped without error. Permission is always
     * checked on this path.
     */
    public static void check(EpbsModelCache modelCache, DynamicObject parent, boolean checkIspreset) {
        if (parent == null) {
            throw new KDBizException(ResManager.loadKDString("所选的目标成员不存在或者已经被删除，请重新选择。", "MemberAddNewValidUtil_1", "epm-epbs-business", new Object[]{}));
        }
        long dimensionId = parent.getLong("dimension_id");
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(((ModelBean) modelCache.getModel()).getId(), dimensionId);
        MemberBean parentMember = epbsMemberCache.getMember(parent.getLong("id"));
        if (parentMember != null) {
            check(modelCache, parentMember, checkIspreset, true);
        }
    }

    /**
     * Checks without the permission rule.
     */
    public static void check(EpbsModelCache modelCache, EpbsMemberCache memberCache, long parentId, boolean checkIspreset) {
        check(modelCache, memberCache, parentId, checkIspreset, false);
    }

    /**
     * A parent id that IDUtils treats as null, such as a top-level add, skips every check.
     */
    public static void check(EpbsModelCache modelCache, EpbsMemberCache memberCache, long parentId, boolean checkIspreset, boolean checkPermission) {
        if (IDUtils.isNotNull(parentId)) {
            check(modelCache, memberCache.getMember(parentId), checkIspreset, checkPermission);
        }
    }

    public static void check(EpbsModelCache modelCache, MemberBean member, boolean checkIspreset, boolean checkPermission) {
        DimensionBean dimension = modelCache.getDimensionById(member.getDimensionId());
        // The dimension's "none" member may never have children.
        if (dimension.getNoneMemberNumber().equals(member.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("“不区分成员”不允许新增下级。", "MemberAddNewValidUtil_2", "epm-epbs-business", new Object[]{}));
        }
        if (!member.isEnable()) {
            throw new KDBizException(ResManager.loadKDString("禁用的成员不允许新增下级成员。", "MemberAddNewValidUtil_3", "epm-epbs-business", new Object[]{}));
        }
        DimTypeEnum dimTypeEnum = dimension.getDimType().getDimTypeEnum();
        // Only one type-specific rule runs, chosen by the dimension type. For internal company
        // members, a true result from checkIcAddValid blocks the add.
        if (DimTypeEnum.InternalCompany == dimTypeEnum) {
            if (MemberIcUtils.checkIcAddValid(member)) {
                throw new KDBizException(ResManager.loadKDString("当前成员不可新增下级。", "MemberAddNewValidUtil_12", "epm-epbs-business", new Object[]{}));
            }
        } else if (DimTypeEnum.Year == dimTypeEnum) {
            // Year dimensions hold YearMemberBean instances, and standard years are blocked.
            YearMemberBean yearMember = (YearMemberBean) member;
            if (yearMember.isStandardYear()) {
                throw new KDBizException(ResManager.loadKDString("标准财年不允许新增下级。", "MemberAddNewValidUtil_4", "epm-epbs-business", new Object[]{}));
            }
        } else if (DimTypeEnum.Period == dimTypeEnum && checkIspreset) {
            ViewBean viewBean = modelCache.getViewById(member.getViewId());
            if (viewBean != null && member.isPreset() && viewBean.getPeriodTypeEnum() != PeriodTypeEnum.CUSTOM) {
                throw new KDBizException(ResManager.loadKDString("标准期间成员不允许新增下级。", "MemberAddNewValidUtil_10", "epm-epbs-business", new Object[]{}));
            }
        } else if (DimTypeEnum.Currency == dimTypeEnum) {
            // Only currency members at level 0 or 1 may take children. For example, a level-2
            // currency member throws, with its number and name in the message.
            if (!(member.getLevel() == 1 || member.getLevel() == 0)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s %2$s”不允许新增下级。", "MemberAddNewValidUtil_8", "epm-epbs-business", new Object[]{}), member.getNumber(), member.getNameString()));
            }
        }
        // Checked for every dimension type after the type-specific rule.
        if (member.isShare()) {
            throw new KDBizException(ResManager.loadKDString("共享成员不允许新增下级。", "MemberAddNewValidUtil_11", "epm-epbs-business", new Object[]{}));
        }
        // Runs last, so a member that breaks an earlier rule reports that rule rather than a
        // missing permission.
        if (checkPermission) {
            if (DimMemManagerPermHelper.isNoPerm(((ModelBean) modelCache.getModel()).getId(), dimension.getId(), member.getId())) {
                throw new KDBizException(ResManager.loadKDString("目标成员无管理权，不允许操作。", "MemberAddNewValidUtil_13", "epm-epbs-business", new Object[]{}));
            }
        }
    }

}

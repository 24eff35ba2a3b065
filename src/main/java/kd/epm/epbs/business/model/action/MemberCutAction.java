/*
 * Prepares a cut of dimension members. Validation rejects internal-company dimensions outright,
 * and records a per-member error for preset non-shared members, members under a shared parent,
 * members without management permission and members missing from the cache. Because every member
 * must pass, one error cancels the whole cut. On success the member ids are saved as JSON in the
 * page cache under cutMemberIds, and an operation log entry lists the numbers of the cut members.
 */
package kd.epm.epbs.business.model.action;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.elasticsearch.LocalDateFormat;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.util.JSONUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 成员剪切 Action
 */
public class MemberCutAction extends AbstractMemberAction {

    /**
     * The view must be present, since beginAction writes to its page cache.
     */
    public MemberCutAction(@NotNull IFormView view, long modelId, long dimensionId, long viewId, Long[] pkIds) {
        super(view, modelId, dimensionId, viewId, pkIds);
    }

    @Override
    public boolean isMustAllSuccess() {
        // With this override, addErrorMessage cancels the action on the first rejected member, so
        // beginAction runs only when every selected member has passed.
        return true;
    }


    @Override
    protected void beforeAction() {

        super.beforeAction();

        // This rejects the whole selection with an exception rather than with per-member errors.
        if (getDimType().getDimTypeEnum() == DimTypeEnum.InternalCompany) {
            throw new KDBizException(ResManager.loadKDString("往来主体不允许剪切。", "MemberCutAction_1", "epm-epbs-business"));
        }
        // 判断成员属性(非共享的预置成员不能剪切，上级为共享成员的不能剪切)
        EpbsMemberCache memberCache = getMemberCache();
        DynamicObject[] dynamicObjects = this.getDynamicObjects();
        for (DynamicObject dynamicObject : dynamicObjects) {
            final long memberId = dynamicObject.getLong("id");
            MemberBean member = memberCache.getMember(memberId);
            if (member != null) {
                // The checks form an else-if chain, so each member gets at most one message: the
                // first rule it breaks, in this order.
                if (member.isPreset() && !member.isShare()) {
                    addErrorMessage(memberId, ResManager.loadKDString("不允许剪切预置成员。", "MemberCutAction_2", "epm-epbs-business"));
                } else if (member.getParent() != null && member.getParent().isShare()) {
                    addErrorMessage(memberId, ResManager.loadKDString("上级成员是共享成员，不允许剪切。", "MemberCutAction_3", "epm-epbs-business"));
                // 成员无管理权限时不允许剪切
                } else if (DimMemManagerPermHelper.isNoPerm(getModelId(), getDimensionId(), memberId)) {
                    addErrorMessage(memberId, ResManager.loadKDString("成员无管理权限，不允许剪切。", "MemberCutAction_7", "epm-epbs-business"));
                }
            } else {
                addErrorMessage(memberId, ResManager.loadKDString("成员不存在，可能已经被删除。", "MemberCutAction_4", "epm-epbs-business"));
            }

        }
    }

    @Override
    protected void beginAction() {
        // 将剪切的成员id存入页面缓存
        this.getView().getPageCache().put("cutMemberIds", JSONUtils.toJson(getSuccessPkIds(), new LocalDateFormat()));

        // Here the success ids are all of the loaded ids; their numbers are gathered into a set
        // that fills the log message.
        List<MemberBean> members = getMemberCache().getMembers(this.getSuccessPkIds());
        Set<String> numberSet = members.stream().map(BaseBean::getNumber).collect(Collectors.toSet());
        writeLog(new OperationTypeInfo("btn_cut", new MultiLangEnumBridge("成员剪切","MemberCutAction_5","epm-epbs-business")), new MultiLangEnumBridge("编码“%s”，剪切成功。","MemberCutAction_6","epm-epbs-business", numberSet));
    }

    @Override
    protected void afterAction() {
        // Delegates to the base behaviour, which shows the success notification or the error list.
        super.afterAction();
    }

    @Override
    protected MultiLangEnumBridge getOpName() {
        return new MultiLangEnumBridge("成员剪切","MemberCutAction_5","epm-epbs-business");
    }
}

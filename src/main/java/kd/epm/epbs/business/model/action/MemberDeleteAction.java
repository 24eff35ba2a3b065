/*
 * Deletes members of a model dimension in three phases of the inherited action lifecycle.
 * beforeAction screens each selected member and records errors per id. beginAction removes the
 * accepted members with their descendants, shared copies and base members in one new transaction.
 * afterAction carries entity deletions into linked consolidation dimensions. setAllDeleteIds fills
 * the instance sets (source, shared, base and parent ids, plus numbers) that later steps read; it
 * runs once in each of the first two phases, so the sets always reflect the latest list of
 * members. hasRef and hasRefIdList, set during screening, decide how showOperationResult presents
 * the outcome.
 */
package kd.epm.epbs.business.model.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.member.ICMemberServiceHelper;
import kd.epm.epbs.business.model.memberref.CubeDataRef;
import kd.epm.epbs.business.model.memberref.MemberRefHelper;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.permission.data.helper.DimMemManagerPermHelper;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EntityBaseMemberBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DimMemberSyncCacheUtil;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.TXUtils;

public class MemberDeleteAction extends AbstractMemberAction {


    /**
     * When true, preset members that are not shared are rejected. deleteConsolidationMember turns
     * this off on its nested actions, so preset members in linked dimensions are removed as well.
     */
    private boolean validPreset = true;

    public void setValidPreset(boolean validPreset) {
        this.validPreset = validPreset;
    }

    public MemberDeleteAction(IFormView view, long modelId, long dimensionId, long viewId, Long[] memberIds) {
        super(view, modelId, dimensionId, viewId, memberIds);
    }

    /**
     * Set in beforeAction when any id in the deletion closure is referenced; showOperationResult
     * then opens the dedicated result form instead of the default display.
     */
    private boolean hasRef = false;

    /**
     * Referenced ids, deduplicated and kept in the order the reference check reported them; passed
     * to the result form as memberIds.
     */
    private List<Long> hasRefIdList = new ArrayList<>(10);

    /**
     * 子类可重写，按编码返回关联的主体成员
     */
    protected Map<String, MemberBean> getIcRefEntityMemberMap() {
        // Returns a map only for internal-company dimensions whose view links both an entity
        // dimension and an entity view group. Otherwise it returns null, and beforeAction then
        // skips the inner-organization check entirely.
        EpbsModelCache modelCache = getModelCache();
        DimTypeEnum dimTypeEnum = getDimType().getDimTypeEnum();
        //内部交易对象关联主体视图时，获取主体成员，用于内部往来校验
        if (dimTypeEnum == DimTypeEnum.InternalCompany) {
            ViewBean view = modelCache.getViewById(getViewId());
            // A zero in either id means no entity link is configured for this view.
            if (view.getIcRefEntityDim() != 0 && view.getIcRefEntityViewGp() != 0) {
                EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), modelCache.getViewById(view.getIcRefEntityViewGp()).getDimensionId());
                Map<String, MemberBean> longNumberMemberMap = epbsMemberCache.getLongNumberMemberMap(view.getIcRefEntityViewGp());
                // The map is re-keyed from long number to plain number. When two long numbers
                // carry the same number, the merge keeps the first member seen.
                return longNumberMemberMap.values().stream().collect(Collectors.toMap(BaseBean::getNumber, o -> o, (o1, o2) -> o1));
            }
        }
        return null;
    }

    @Override
    protected void beforeAction() {
        super.beforeAction();
        DynamicObject[] dynamicObjects = this.getDynamicObjects();
        // Selections over 50,000 rows throw immediately and fail the whole action, instead of
        // producing errors per member.
        if (dynamicObjects.length > 50000){
            throw new KDBizException(ResManager.loadKDString("单次最多允许删除50000个成员。", "MemberDeleteAction_1", "epm-epbs-business", new Object[0]));
        }

        // Accepted members by id, in input order. getParent also reads it, so a child whose shared
        // parent was accepted earlier in this loop is not rejected.
        Map<Long, MemberBean> successIdSet = new LinkedHashMap<>(16);
        String memberSourceTypeEnumPreset = MemberSourceTypeEnum.PRESET.getValue();
        EpbsMemberCache epbsMemberCache = getMemberCache();
        // Computed once before the loop; it is null for any dimension that is not
        // internal-company.
        Map<String, MemberBean> icRefEntityMemberMap = getIcRefEntityMemberMap();
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            MemberBean member = epbsMemberCache.getMember(id);
            if (member != null) {
                //预置成员不允许删除
                if (validPreset && memberSourceTypeEnumPreset.equals(member.getSourceType()) && !member.isShare()) {
                    addErrorMessage(id, ResManager.loadKDString("不允许删除预置成员。", "MemberDeleteAction_2", "epm-epbs-business", new Object[0]));
                } else {
                    //关联的主体成员开启内部往来，不能删除
                    if (icRefEntityMemberMap != null) {
                        // An internal-company member is matched to its entity member by equal
                        // number, not by id.
                        MemberBean entityMember = icRefEntityMemberMap.get(member.getNumber());
                        if (entityMember != null) {
                            EntityBaseMemberBean entityBaseMemberBean = (EntityBaseMemberBean) entityMember.getBaseMemberBean();
                            if (entityBaseMemberBean.isInnerOrg()) {
                                addErrorMessage(id, ResManager.loadKDString("关联的主体成员开启“内部往来”，不允许删除。", "MemberDeleteAction_11", "epm-epbs-business", new Object[0]));
                                continue;
                            }
                        }
                    }
                    MemberBean parent = member.getParent();
                    //上级成员是共享成员
                    if (parent != null && parent.isShare() && getParent(successIdSet.keySet(), member) == null) {
                        addErrorMessage(id, ResManager.loadKDString("上级成员是共享成员，不允许删除。", "MemberDeleteAction_3", "epm-epbs-business", new Object[0]));
                    } else if (parent != null && DimMemManagerPermHelper.isNoPerm(getModelId(), getDimensionId(), parent.getId())) {
                        addErrorMessage(id, ResManager.loadKDString("成员的父成员无管理权限，不允许删除。", "MemberDeleteAction_10", "epm-epbs-business", new Object[0]));
                    } else {
                        successIdSet.put(member.getId(), member);
                    }
                }
            } else {
                // Ids with no cached member are deleted straight from the member tree entity. Any
                // exception is ignored, and these ids never enter successIdSet.
                try {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(this.getDimType().getMemberTreemodel()),
                            new Long[]{id});
                } catch (Exception e) {
                }
            }
        }

        // Expands the accepted members into their full closure, so the reference check below
        // covers descendants and shared copies, not just the selected ids.
        setAllDeleteIds(successIdSet.values());

        //对被引用的成员做校验
        List<Long> memberIds = new ArrayList<>(srcMemberIds);
        memberIds.addAll(refMemberIds);
        MemberRefHelper memberRefHelper = MemberRefHelper.getInstance(getModelId(), getDimensionId(), true);
        CubeDataRef cubeDataRef = new CubeDataRef();
        cubeDataRef.setForDelete(true);
        // The cube-data reference flagged for delete is added to the reference sources checked by
        // hasRef.
        memberRefHelper.addExtMemberRefList(cubeDataRef);
        MemberRefResult memberRefResult = memberRefHelper.hasRef(new ArrayList<>(memberIds));
        List<RefBean> hasRefList = memberRefResult.getHasRefList();
        if (CollectionUtils.isNotEmpty(hasRefList)) {
            //去重保序
            Set<Long> refMemberIdSet = hasRefList.stream().map(RefBean::getMemberId).collect(Collectors.toCollection(LinkedHashSet::new));
            hasRef = true;
            hasRefIdList = new ArrayList<>(refMemberIdSet);
            // Only accepted members get a message here. A member is rejected when it or one of its
            // shared copies is referenced, otherwise when any descendant at any depth is referenced.
            for (MemberBean member : successIdSet.values()) {
                // For a source member, a reference to any of its shared copies counts as a
                // reference to itself. A shared member checks only its own id.
                if (refMemberIdSet.contains(member.getId()) || (!member.isShare() && epbsMemberCache.getShareMembers(member).stream().anyMatch(s -> refMemberIdSet.contains(s.getId())))) {
                    addErrorMessage(member.getId(), ResManager.loadKDString("成员被引用，不允许删除。", "MemberDeleteAction_8", "epm-epbs-business", new Object[0]));
                } else {
                    // Collects the numbers of referenced descendants of the member and, for a
                    // source member, of each shared copy's subtree. For example, referenced
                    // children A1 and A2 produce the text "A1 A2" in one message.
                    List<String> children = getChildrenNumber(refMemberIdSet, member);
                    if (!member.isShare()) {
                        for (MemberBean shareMember : epbsMemberCache.getShareMembers(member)) {
                            children.addAll(getChildrenNumber(refMemberIdSet, shareMember));
                        }
                    }
                    if (!children.isEmpty()) {
                        addErrorMessage(member.getId(), String.format(ResManager.loadKDString("下级成员“%s”被引用，不允许删除。", "MemberDeleteAction_9", "epm-epbs-business", new Object[0]), String.join(" ", children)));
                    }
                }
            }
        }
    }

    /**
     * 获取id在idSet中的子孙成员编码
     */
    private List<String> getChildrenNumber(Set<Long> idSet, MemberBean member) {
        //所有子孙
        List<String> result = new ArrayList<>(10);
        if (member != null) {
            // Depth-first in preorder. The member itself is never tested, only its descendants; a
            // null member yields an empty list.
            List<MemberBean> children = member.getChildren();
            for (MemberBean child : children) {
                if (idSet.contains(child.getId())) {
                    result.add(child.getNumber());
                }
                result.addAll(getChildrenNumber(idSet, child));
            }
        }
        return result;
    }

    /**
     * 获取最近的在idSet中的上级
     */
    private MemberBean getParent(Set<Long> idSet, MemberBean member) {
        // Walks upward starting at the direct parent. It returns null when no ancestor is in
        // idSet, including for a root member.
        MemberBean parent = member.getParent();
        if (parent != null) {
            if (idSet.contains(parent.getId())) {
                return parent;
            } else {
                return getParent(idSet, parent);
            }
        }
        return null;
    }


    /**
     * Parents of every deleted member and shared copy; beginAction rechecks their leaf flag and
     * storage type.
     */
    private final Set<Long> parentIds = new HashSet<>(10);

    /**
     * Base member ids of deleted non-shared members; their base rows and property values are
     * removed in batches.
     */
    private final Set<Long> baseMemberIds = new HashSet<>(16);

    /**
     * Non-shared members in the deletion closure. srcMemberNumbers also drives the cascade in
     * afterAction.
     */
    private final Set<Long> srcMemberIds = new LinkedHashSet<>(16);
    private final Set<String> srcMemberNumbers = new LinkedHashSet<>(16);
    /**
     * Ids of shared members to delete, including shared descendants found under source members.
     */
    private final Set<Long> refMemberIds = new LinkedHashSet<>(16);

    /**
     * Numbers of every member removed; used to drop dataset members and in the log message.
     */
    private final Set<String> memberNumbers = new LinkedHashSet<>(16);


    /**
     * 设置所有要删除的id
     */
    private void setAllDeleteIds(Collection<MemberBean> members) {


        // Clearing first means each call replaces the previous result, so the call in beginAction
        // discards what beforeAction built.
        parentIds.clear();
        baseMemberIds.clear();
        srcMemberIds.clear();

        refMemberIds.clear();

        memberNumbers.clear();
        srcMemberNumbers.clear();
        EpbsMemberCache epbsMemberCache = this.getMemberCache();
        for (MemberBean member : members) {
            if (member == null) {
                continue;
            }
            parentIds.add(member.getParentId());
            List<MemberBean> allChildren = epbsMemberCache.getAllChildIncludeSelf(member.getId());
            // A source member pulls in its whole subtree. Non-shared descendants go to
            // srcMemberIds, shared descendants to refMemberIds, and both kinds go to
            // memberNumbers.
            if (!member.isShare()) {
                for (MemberBean child : allChildren) {
                    if (!child.isShare()) {
                        if (child.getBaseMemberBean() != null) {
                            baseMemberIds.add(child.getBaseMemberBean().getId());
                        }
                        srcMemberIds.add(child.getId());
                        srcMemberNumbers.add(child.getNumber());
                    } else {
                        refMemberIds.add(child.getId());
                    }
                    memberNumbers.add(child.getNumber());
                }

                //自己的共享成员
                List<MemberBean> shareMembers = epbsMemberCache.getShareMembers(member);
                for (MemberBean shareMember : shareMembers) {
                    parentIds.add(shareMember.getParentId());
                    for (MemberBean memberBean : epbsMemberCache.getAllChildIncludeSelf(shareMember.getId())) {
                        refMemberIds.add(memberBean.getId());
                        memberNumbers.add(memberBean.getNumber());
                    }
                }
            } else {
                //自己是共享，按视图分组的共享成员
                Map<Long, List<MemberBean>> shareMembersGroupByView = epbsMemberCache.getShareMembersGroupByView(member, true);
                for (List<MemberBean> list : shareMembersGroupByView.values()) {
                    for (MemberBean shareMember : list) {
                        parentIds.add(shareMember.getParentId());
                        for (MemberBean memberBean : epbsMemberCache.getAllChildIncludeSelf(shareMember.getId())) {
                            refMemberIds.add(memberBean.getId());
                            memberNumbers.add(memberBean.getNumber());
                        }
                    }
                }
                // The selected shared member is added explicitly. The loop above adds it only if
                // the grouped lookup happens to include it.
                refMemberIds.add(member.getId());
                memberNumbers.add(member.getNumber());
            }
        }
    }

    @Override
    protected void beginAction() {
        long modelId = this.getModelId();
        long dimensionId = this.getDimensionId();
        EpbsModelCache modelCache = this.getModelCache();
        DimTypeBean dimType = this.getDimType();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(dimType.getMemberTreemodel());

        // Rebuilds the sets from the ids reported as successful, so members that failed the
        // reference check after being accepted are excluded.
        List<MemberBean> members = getMemberCache().getMembers(getSuccessPkIds());
        setAllDeleteIds(members);

        // Everything in the lambda runs in a new transaction named after this class, while the log
        // entry is written after it returns.
        TXUtils.requiresNew(MemberDeleteAction.class.getSimpleName(), (k) -> {
            DeleteServiceHelper.delete(dataEntityType, srcMemberIds.toArray(new Long[0]));


            //共享成员
            DeleteServiceHelper.delete(dataEntityType, refMemberIds.toArray(new Long[0]));


            //基础成员
            MainEntityType baseMemberDataEntityType = EntityMetadataCache.getDataEntityType(dimType.getBaseMemberModel());
            String membPropValEntity = modelCache.getMetaDataEntity("epbs_membpropval");
            // Base member ids are deleted in batches of 100,000. Each batch also deletes the
            // property-value rows whose memberid is in that batch.
            BatchProcessHelper.batchConsume(new ArrayList<>(baseMemberIds), 100_000, e -> {
                DeleteServiceHelper.delete(baseMemberDataEntityType, e.toArray(new Long[0]));
                DeleteServiceHelper.delete(membPropValEntity, new QFilter("memberid", "in", e).toArray());

            });

            String memberTreeTable = dimType.getMemberTreeTable();
            if (!parentIds.isEmpty()) {
                // The ids are joined into the SQL text, for example {101, 205} becomes "101,205".
                // A parent is updated only when no row still names it as fparentid. Wrapping that
                // subquery in the derived table T lets the update read the table it modifies.
                String parentIdStr = parentIds.stream().map(o -> o + "").collect(Collectors.joining(","));
                //父成员已无子成员时变为叶子
                String sql1 = "update " + memberTreeTable +
                        " set fisleaf = '1' where fid in (" + parentIdStr + ") and fid not in (select T.fparentid from (select fparentid from " + memberTreeTable + " where fparentid in ( " + parentIdStr + " )) T)";

                //父成员变为叶子时，同时变更其存储类型
                String sql2 = "update " + memberTreeTable +
                        " set fstoragetype = '2' where fid in (" + parentIdStr + ") and fstoragetype = '5' and fid not in (select T.fparentid from (select fparentid from " + memberTreeTable + " where fparentid in ( " + parentIdStr + " )) T)";
                // Both updates use the same childless-parent condition. The second one applies
                // only to rows whose storage type is currently '5'.
                DB.execute(modelCache.getAppDBRoute(), sql1);
                DB.execute(modelCache.getAppDBRoute(), sql2);
            }


            //重新加载成员缓存
            EpbsMemberCacheHelper.invalidate(modelId, dimensionId, true);


            // The deleted source, shared and base ids are each written to the sync cache. The
            // member cache is then invalidated again, and the entity cache of the member tree is
            // cleared.
            DimMemberSyncCacheUtil.saveMemberCache(modelId, dimensionId, srcMemberIds);
            DimMemberSyncCacheUtil.saveMemberCache(modelId, dimensionId, refMemberIds);
            DimMemberSyncCacheUtil.saveMemberCache(modelId, dimensionId, baseMemberIds);
            EpbsMemberCacheHelper.invalidate(modelId, dimensionId);
            DynamicObjectUtils.clearEntityCache(dimType.getMemberTreemodel());


            //数据集也需要做删除
            BizModelInitHelper.batchDropDimensionMembers(modelId, dimensionId, memberNumbers);

            //更新数据集的父子关系
            BizModelInitHelper.updateOLAPBase(modelId, dimensionId, modelCache.getViewById(getViewId()).getGroupId());

        });


        //记录日志
        writeLog(new OperationTypeInfo("member_delete", getOpName()),
                new MultiLangEnumBridge("编码“%s”，删除成功。", "MemberDeleteAction_4", "epm-epbs-business", new Object[]{memberNumbers}));
    }


    @Override
    protected void afterAction() {
        super.afterAction();
        EpbsModelCache modelCache = this.getModelCache();
        DimTypeBean dimType = this.getDimType();

        // The cascade runs only for entity dimensions that actually removed source members;
        // deleting only shared members skips it.
        if (!srcMemberNumbers.isEmpty() && dimType.getDimTypeEnum() == DimTypeEnum.Entity) {
            long dimensionId = this.getDimensionId();
            // The view group is looked up from the current view's group id and decides whether the
            // consolidation cascade applies.
            ViewBean viewGp = modelCache.getViewById(modelCache.getViewById(getViewId()).getGroupId());
            // Only consolidation view groups carry the from-entity and route links. Each link
            // whose dimension and view both exist gets a nested delete.
            if (viewGp.isConsolidation()) {
                DimensionBean fromEntityDimension = modelCache.getFromEntityDimension(dimensionId);
                ViewBean fromEntityView = modelCache.getFromEntityView(viewGp);
                if (fromEntityDimension != null && fromEntityView != null) {
                    deleteConsolidationMember(fromEntityDimension.getId(), fromEntityView.getId());
                }

                DimensionBean entityRouteDimension = modelCache.getEntityRouteDimension();
                ViewBean entityRouteView = modelCache.getEntityRouteView(viewGp);
                if (entityRouteDimension != null && entityRouteView != null) {
                    deleteConsolidationMember(entityRouteDimension.getId(), entityRouteView.getId());
                }

            }
            // Runs for every entity deletion, consolidation or not, with the numbers of the
            // deleted source members.
            ICMemberServiceHelper.enableIcMemberWhenEntityDelete(modelCache, dimType, viewGp.getId(), new ArrayList<>(srcMemberNumbers));
        }
    }

    /**
     * 删除指定维度视图下与已删除主体同编码的成员
     */
    private void deleteConsolidationMember(long dimension, long view) {
        // Target-view members with the same numbers as deleted source members are removed by a
        // nested MemberDeleteAction with no view and the preset check off. If it does not succeed,
        // a KDBizException is thrown out of afterAction.
        EpbsMemberCache routeMemberCache = EpbsMemberCacheHelper.getCacheClearThreadOnlyForBuildModel(getModelId(), dimension);
        List<MemberBean> routeMembers = routeMemberCache.getMembers(view, new ArrayList<>(srcMemberNumbers));
        if (!routeMembers.isEmpty()) {
            MemberDeleteAction memberDelAction = new MemberDeleteAction(null, getModelId(), dimension, view, routeMembers.stream().map(BaseBean::getId).toArray(Long[]::new));
            memberDelAction.setValidPreset(false);
            if (!memberDelAction.doAction().isSuccess()) {
                throw new KDBizException(ResManager.loadKDString("来源主体成员存在引用，请查看。", "MemberDeleteAction_7", "epm-epbs-business", new Object[0]));
            }
        }
    }

    @Override
    protected MultiLangEnumBridge getOpName() {
        return new MultiLangEnumBridge("删除", "MemberDeleteAction_5", "epm-epbs-business");
    }


    @Override
    public void showOperationResult() {
        // The dedicated form is used only when the reference check found referenced members;
        // otherwise the inherited display runs.
        if (hasRef) {
            showOperationResultMulti(getOperationResult(), getOpName().getDescription());
        } else {
            super.showOperationResult();
        }
    }

    /**
     * 显示成员删除的操作结果弹窗
     */
    private void showOperationResultMulti(OperationResult operationResult, String operateName) {
        List<IOperateInfo> errorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();

        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("epbs_memberdel_opresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        parameters.setCustomParam("modelId", this.getModelId());
        parameters.setCustomParam("dimensionId", this.getDimensionId());
        parameters.setCustomParam("viewId", this.getViewId());

        // Referenced ids are passed so the form can list them alongside the error messages.
        parameters.setCustomParam("memberIds", hasRefIdList);


        Map<Object, Object> pkNumbers = new HashMap<>();
        // Bill numbers are copied only when at least one id succeeded and numbers are present.
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()) {
            if (!operationResult.getBillNos().isEmpty()) {
                pkNumbers.putAll(operationResult.getBillNos());
            }
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);

        String operationresult = "operationresult";
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        // The full result is serialized, including complex properties, into this view's page cache
        // under the key operationresult.
        getView().getPageCache().put(operationresult, DataEntitySerializer.serializerToString(operationResult, option));
        List<String> list = new ArrayList<>(10);
        int billCount = errorOrValidateInfos.size();
        // At most the first five messages are passed. For example, 7 messages give 5 entries and
        // hasMore set to true.
        for (int i = 0; i < 5 && i < billCount; i++) {
            IOperateInfo errorInfo = errorOrValidateInfos.get(i);
            list.add(errorInfo.getMessage());
        }

        parameters.setCustomParam("hasMore", errorOrValidateInfos.size() > 5);
        parameters.setCustomParam("errorMsg", list);

        //全局提示
        if (StringUtils.isNotBlank(operationResult.getMessage()) && operationResult.getMessageType() == 1) {
            // The global message is passed only when it is not blank and its type is 1.
            parameters.setCustomParam("message", operationResult.getMessage());
        }

        int successCount = operationResult.getSuccessPkIds().size();
        // Failures are the bill count minus the successes. For example, 10 bills with 7 successes
        // give the title figures 10, 7 and 3.
        int validError = operationResult.getBillCount() - operationResult.getSuccessPkIds().size();
        String title = String.format(ResManager.loadKDString("共%1$s条单据，%2$s成功%3$s条，失败%4$s条。", "MemberDeleteAction_6", "epm-epbs-business", new Object[0]),
                operationResult.getBillCount(),
                StringUtils.isBlank(operateName) ? "" : operateName,
                successCount,
                validError
        );
        parameters.setCustomParam("title", title);

        getView().showForm(parameters);

    }



}

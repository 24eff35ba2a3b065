/*
 * Runs a list of member-reference checks over the member ids of one model dimension and merges
 * their outcomes into one MemberRefResult with a readable message. getInstance builds the class
 * configured for the model's source app by reflection and sets the model and dimension. The static
 * relation-data and base-data checks run first, then per-instance extensions such as the cube-data
 * check. hasRef(List) walks these checks in order and hands each one to hasRef(List, IMemberRef),
 * which runs it over the ids and formats the message from the member or property-value cache.
 */
package kd.epm.epbs.business.model.memberref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.PropValueBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.ReflectUtils;

/**
 * @description 成员引用帮助类 查询单个或多个成员有没有被引用
 */
public class MemberRefHelper {
    /**
     * Shared by every instance and filled once by the static block, so adding to it changes every
     * helper.
     */
    protected static final List<IMemberRef> memberRefList = new ArrayList<>(10);
    private long modelId;
    private long dimensionId;
    /**
     * Switches both the checks and the message lookup from members to property values.
     */
    private boolean isPropValue = false;
    //查询所有
    private boolean queryAll = false;

    public boolean isPropValue() {
        return isPropValue;
    }

    public void setPropValue(boolean propValue) {
        isPropValue = propValue;
    }

    public boolean isQueryAll() {
        return queryAll;
    }

    public void setQueryAll(boolean queryAll) {
        this.queryAll = queryAll;
    }

    /**
     * Per-instance checks, run after the static ones.
     */
    protected final List<IMemberRef> extMemberRefList = new ArrayList<>(10);

    static {
        memberRefList.add(new RelationDataRef());
        memberRefList.add(new BaseDataRef());
    }

    public void addExtMemberRefList(IMemberRef memberRef) {
        extMemberRefList.add(memberRef);
    }

    public static MemberRefHelper getInstance(long modelId, long dimensionId, boolean ignoreCubeData) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // The concrete class name comes from configuration for the model's source application; the
        // created object must be a MemberRefHelper, or the cast fails.
        String clazz = ConfigurationContext.INSTANCE.loadProp(((ModelBean) modelCache.getModel()).getSrcAppNum(), AppConfigPropEnum.MEMBERREF_CACHE_CLASS);
        MemberRefHelper memberRefHelper = (MemberRefHelper) ReflectUtils.newInstance(clazz);
        memberRefHelper.modelId = modelId;
        memberRefHelper.dimensionId = dimensionId;
        // The cube-data check is appended only when it is not ignored; the two-argument overload
        // always includes it.
        if (!ignoreCubeData) {
            memberRefHelper.addExtMemberRefList(new CubeDataRef());
        }
        return memberRefHelper;
    }

    public static MemberRefHelper getInstance(long modelId, long dimensionId) {
        return getInstance(modelId, dimensionId, false);
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    /**
     * Runs the checks in order and combines their references. Unless queryAll is set, ids already
     * reported are removed from memberIds before the next check, so each id is normally reported
     * only by the first check that finds it. This changes the caller's list, which must therefore
     * be modifiable.
     */
    public MemberRefResult hasRef(List<Long> memberIds) {
        MemberRefResult refResult = new MemberRefResult();
        //关联数据
        List<IMemberRef> _memberRefList = new ArrayList<>(10);
        _memberRefList.addAll(memberRefList);
        _memberRefList.addAll(extMemberRefList);
        //先传入关联数据判断、业务模型维度
        for (IMemberRef memberRef : _memberRefList) {
            MemberRefResult memberRefResult = hasRef(memberIds, memberRef);
            refResult.merge(memberRefResult);
            if (queryAll) {
                continue;
            }
            //如果有引用，后续不做判断
            if (memberRefResult.isHasRef() && memberRefResult.getHasRefList() != null) {
                memberRefResult.getHasRefList().forEach(o -> memberIds.remove(o.getMemberId()));
            }
        }
        // merge copies only the flag and the references, so the combined result carries no message
        // even though each per-check result may have one.
        if (refResult.isHasRef()) {
            return refResult;
        }
        return MemberRefResult.success();
    }

    public MemberRefResult hasRef(long memberId, IMemberRef memberRef) {
        return hasRef(Collections.singletonList(memberId), memberRef);
    }

    /**
     * Null or empty input succeeds without loading any cache.
     */
    public MemberRefResult hasRef(List<Long> memberIds, IMemberRef memberRef) {
        if (CollectionUtils.isEmpty(memberIds)) {
            return MemberRefResult.success();
        }
        EpbsPropCache epbsPropCache = null;
        EpbsMemberCache epbsMemberCache = null;
        // Only the cache for the current mode is loaded and the other stays null, which picks the
        // message format below.
        if (isPropValue) {
            epbsPropCache = EpbsPropCacheHelper.get(modelId, dimensionId);
        } else {
            epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimensionId);
        }
        MemberRefResult refResult = new MemberRefResult();
        // The ids go to the check through BatchProcessHelper with a batch size of 5000, and each
        // call's result is merged into one.
        BatchProcessHelper.batchConsume(memberIds, 5000, memberIdList -> {
            MemberRefResult memberRefResult = memberRef.check(modelId, dimensionId, memberIdList, isPropValue);
            refResult.merge(memberRefResult);
        });
        if (refResult.isHasRef()) {
            if (refResult.getMsg() == null && refResult.getHasRefList() != null) {
                RefBizTypeEnum memberRefBizType = memberRef.getMemberRefBizType();
                StringBuilder stringBuilder = new StringBuilder();
                for (RefBean refBean : refResult.getHasRefList()) {
                    String bizMag = refBean.getBizMsg();
                    // A reference without its own message gets one built from the check's business
                    // type name, the business number, a space and the business name.
                    if (bizMag == null) {
                        bizMag = memberRefBizType.getName().getLocaleString()
                                + refBean.getBizNumber()
                                + " " + refBean.getBizName();
                        refBean.setBizMsg(bizMag);
                    }
                    // In property mode, each reference is described by the property value's number
                    // and name; a value missing from the cache adds nothing, and the member branch
                    // is skipped.
                    if (isPropValue && epbsPropCache != null) {
                        PropValueBean propValue = epbsPropCache.getPropValue(refBean.getMemberId());
                        if (propValue != null) {
                            stringBuilder.append(String.format(ResManager.loadKDString("属性值“%1$s”被“%2$s”，", "MemberRefHelper_1",
                                            "epm-epbs-business", new Object[0]),
                                    propValue.getNumber() + " " + propValue.getNameString(),
                                    bizMag));
                        }
                        continue;
                    }
                    // In member mode, the member's number and name come from the member cache; ids
                    // not found there are left out of the message.
                    if (epbsMemberCache != null) {
                        MemberBean member = epbsMemberCache.getMember(refBean.getMemberId());
                        if (member != null) {
                            stringBuilder.append(String.format(ResManager.loadKDString("成员“%1$s”被“%2$s”，", "MemberRefHelper_2",
                                            "epm-epbs-business", new Object[0]),
                                    member.getNumber() + " " + member.getNameString(),
                                    bizMag));
                        }
                    }
                }
                // The pieces are joined as they stand, each ending with the separator from its
                // localized template.
                refResult.setMsg(stringBuilder.toString());
            }
            return refResult;
        }
        return MemberRefResult.success();
    }
}

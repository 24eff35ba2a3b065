/*
 * Works out, for one business model of a cached model, whether a set of dimension members hits a
 * dynamically calculated member, and which data type that set of members carries. Both
 * constructors look the business model up in the model cache and hand it to init. For
 * consolidation domains, init also gathers the leaf members under the CRPT process member, and
 * these are later exempt from the dynamic check. isDynamicCalcMember may first consult
 * getMemberDataType, then scans the member map. Both data-type methods walk the model's dimension
 * priority list and stop at the first member whose data type is not DEFAULT.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;

public class BizModelMemberServiceHelper {
    /**
     * Assigned in init from the cached model rather than the constructor argument;
     * getMemberDataTypeById uses it to reach per-dimension member caches.
     */
    private long modelId;
    private EpbsModelCache modelCache;
    private BizModelBean bizModel;

    public BizModelMemberServiceHelper(long modelId, long bizModelId) {
        this.modelCache = EpbsModelCacheHelper.get(modelId);
        // The business model is found by id here and by number in the other constructor; init then
        // dereferences it to read its domain.
        this.init(this.modelCache, this.modelCache.getBizModelById(bizModelId));
    }

    public BizModelMemberServiceHelper(long modelId, String bizModel) {
        this.modelCache = EpbsModelCacheHelper.get(modelId);
        this.init(this.modelCache, this.modelCache.getBizModelByNum(bizModel));
    }
    /**
     * Stays null unless init finds a Process-type Process dimension with a CRPT member. This
     * explicit initializer runs before the constructor body, so the value that init assigns is not
     * overwritten.
     */
    Set<MemberBean> processMemberSet = null;

    private void init(EpbsModelCache modelCache, BizModelBean bizModel) {
        this.modelId = modelCache.getModel().getId();
        this.modelCache = modelCache;
        this.bizModel = bizModel;

        if (bizModel.getDomainBean().isConsolidation()) {
            IBizModelDim bizModelDim = bizModel.getBizModelDim(DefaultDimensionEnum.Process.getNumber());
            if (bizModelDim != null && bizModelDim.getDimType() == DimTypeEnum.Process) {
                MemberBean member = bizModelDim.getMember(ProcessPreMemberEnum.CRPT.getNumber());
                if (member != null) {
                    // Copies the leaf descendants into a hash set so that each member in
                    // isDynamicCalcMember is a constant-time contains check; matching relies on
                    // MemberBean equality.
                    this.processMemberSet = new HashSet<>(member.getAllChildrenOnlyLeaf());
                }
            }
        }
    }



    /**
     * 是否包含动态计算维度
     */
    public DimMember isDynamicCalcMember(Map<String, String> memberMap) {
        // Passes no edit field, so the stored-measure shortcut below only applies if the business
        // model returns a dimension for a null key.
        return isDynamicCalcMember(memberMap, null);
    }

    /**
     *
     * @param editField 编辑字段，可为空
     */
    public DimMember isDynamicCalcMember(Map<String, String> memberMap, String editField) {
        // For multi models that are not extended, the data-type gate runs first: unless the first
        // non-default data type along the priority list is a dynamic-calc type, nothing is scanned
        // and null comes back. This call can throw if a priority dimension is absent from the map.
        if (bizModel.isMultiAndNotExtModel()) {
            MemberDataType memberDataType = this.getMemberDataType(memberMap);
            if (!memberDataType.getMemberDataTypeEnum().isDyCalc()) {
                return null;
            }
        }

        // Editing a stored measure field means the cell is stored no matter which other members
        // are dynamic.
        IBizModelDim editFieldBean = bizModel.getBizModelDim(editField);
        if (editFieldBean != null
                && editFieldBean.getMdDimType() == MDDimTypeEnum.MEASURE
                && BizModelStorageTypeEnum.STORED == editFieldBean.getBizModelStorageType()) {
            return null;
        }
        boolean hasMetric = false;
        // The flag starts true only for extended multi models. For any other model, the hasMetric
        // && allMetricIsStored exit below can never fire. Example: an extended multi model with
        // one stored measure and one dynamic-calc normal member keeps the flag true, so the method
        // returns null.
        boolean allMetricIsStored = bizModel.isExtMultiModel();
        DimMember dimMember = null;
        // Keys that name no field of the business model are ignored. dimMember is overwritten on
        // each hit, so the last non-stored member in map iteration order is the one returned.
        for (Map.Entry<String, String> entry : memberMap.entrySet()) {
            IBizModelDim bizModelDimBean = bizModel.getBizModelDim(entry.getKey());
            if (bizModelDimBean == null) {
                continue;
            }

            if (bizModelDimBean.getMdDimType() == MDDimTypeEnum.MEASURE) {
                hasMetric = true;
                if (BizModelStorageTypeEnum.DYNAMIC_CALC == bizModelDimBean.getBizModelStorageType()) {
                    allMetricIsStored = false;
                }
            } else if (bizModelDimBean.getMdDimType() == MDDimTypeEnum.NORMAL) {
                // Members are only inspected on normal fields whose own storage type is not
                // STORED; members of stored fields never count as dynamic.
                if (bizModelDimBean.getBizModelStorageType() != BizModelStorageTypeEnum.STORED) {
                    MemberBean memberBean = bizModelDimBean.getMember(entry.getValue());

                    if (memberBean != null) {
                        //跳过CRPT流程下的叶子成员
                        if (this.processMemberSet != null && this.processMemberSet.contains(memberBean)) {
                            continue;
                        }

                        // The member's storage type is a string, so it is compared with the enum's
                        // value; anything other than STORED marks the member as the dynamic one.
                        if (!MemberStorageTypeEnum.STORED.getValue().equals(memberBean.getStorageType())) {
                            DimensionBean dimension = modelCache.getDimensionById(bizModelDimBean.getDimensionId());
                            dimMember = new DimMember(dimension, memberBean);
                        }
                    }

                }
            }
        }

        if (hasMetric && allMetricIsStored) {
            return null;
        }
        return dimMember;
    }

    /**
     * Priority entries are dimension ids held as strings and parsed to long. A dimension not used
     * by the business model, or a member number it does not know, is skipped in favour of the next
     * priority. An empty list yields DEFAULT with a null enum id.
     */
    public MemberDataType getMemberDataType(Map<String, String> memberMap) {
        List<String> dimPriorityList = bizModel.getDimPriorityList();
        for (String dimId : dimPriorityList) {
            DimensionBean dimension = modelCache.getDimensionById(Long.parseLong(dimId));
            String memberNumber = memberMap.get(dimension.getNumber());
            if (memberNumber != null) {
                IBizModelDim bizModelDimBean = bizModel.getBizModelDim(dimension.getId());
                if (bizModelDimBean != null) {
                    MemberBean memberBean = bizModelDimBean.getMember(memberNumber);
                    if (memberBean != null ) {
                        MemberDataTypeEnum memberDataTypeEnum = MemberDataTypeEnum.getByCode(memberBean.getDataType());
                        if (memberDataTypeEnum != MemberDataTypeEnum.DEFAULT) {
                            MemberDataType memberDataType = new MemberDataType(memberDataTypeEnum);
                            memberDataType.setEnumId(memberBean.getEnumId());
                            return memberDataType;
                        }
                    }

                }
            } else {
                // Every priority dimension must be present as a key, even ones after the first
                // match would never be reached; the message names the first missing dimension.
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "缺少“%s”维度，请传所有设置了数据类型优先级的维度。",
                        "BizModelMemberServiceHelper_1", "epm-epbs-business"), dimension.getNameString()));
            }
        }

        return new MemberDataType(MemberDataTypeEnum.DEFAULT);
    }



    /**
     * Same walk as getMemberDataType, but the map values are member ids. A value that is null or
     * not a valid long raises the same missing-dimension error.
     */
    public MemberDataType getMemberDataTypeById(Map<String, Object> memberMap) {
        List<String> dimPriorityList = bizModel.getDimPriorityList();
        for (String dimId : dimPriorityList) {
            DimensionBean dimension = modelCache.getDimensionById(Long.parseLong(dimId));
            Object memberId = memberMap.get(dimension.getNumber());
            if (memberId != null && LongUtil.isvalidLong(memberId.toString())) {
                IBizModelDim bizModelDimBean = bizModel.getBizModelDim(dimension.getId());
                if (bizModelDimBean != null) {
                    // The member is read from the dimension's member cache by id, not through the
                    // business model field. The field check above only confirms that the business
                    // model uses the dimension.
                    EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimension.getId());
                    MemberBean memberBean = epbsMemberCache.getMember(IDUtils.toLong(memberId.toString()));
                    if (memberBean != null) {
                        MemberDataTypeEnum memberDataTypeEnum = MemberDataTypeEnum.getByCode(memberBean.getDataType());
                        if (memberDataTypeEnum != MemberDataTypeEnum.DEFAULT) {
                            MemberDataType memberDataType = new MemberDataType(memberDataTypeEnum);
                            memberDataType.setEnumId(memberBean.getEnumId());
                            return memberDataType;
                        }
                    }

                }
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "缺少“%s”维度，请传所有设置了数据类型优先级的维度。",
                        "BizModelMemberServiceHelper_1", "epm-epbs-business"), dimension.getNameString()));
            }
        }

        return new MemberDataType(MemberDataTypeEnum.DEFAULT);
    }
}

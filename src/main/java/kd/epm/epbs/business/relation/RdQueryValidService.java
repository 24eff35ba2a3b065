/*
 * Checks whether a set of column values may be entered against a business model's sum fields. The
 * constructor loads the business model from the model cache and collects the numbers of its sum
 * fields before any check runs. valid asks the member service whether the values hit a dynamic
 * calc member, while valid2 inspects each field's storage type and the member behind each value
 * itself. Both accept the values outright when the input columns share no field with the sum
 * fields.
 */
package kd.epm.epbs.business.relation;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.ercal.utils.CalAlgorCheckUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;

/**
 * 查询数据校验
 */
public class RdQueryValidService {
    /**
     * Both ids select the business model here and are passed to the member service.
     */
    private long modelId;
    private long bizModelId;

    /**
     * input传入的指标字段集合
     */
    private Set<String> inputNumCols = new HashSet<>(16);

    private BizModelBean bizModel;

    /**
     * 数据模型下合计类字段集合
     */
    private Set<String> allSumCols = new HashSet<>(16);

    protected BizModelMemberServiceHelper serviceHelper;

    /**
     * initData runs inside the constructor, so the cache lookup happens at construction time and
     * the given set replaces the default empty one.
     */
    public RdQueryValidService(long modelId, long bizModelId, Set<String> inputNumCols) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.inputNumCols = inputNumCols;

        initData();
    }

    private final void initData() {
        // Keeps the number of each model field that CalAlgorCheckUtils reports as a sum field.
        this.bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);

        Set<String> hzCols = new HashSet<>(16);
        bizModel.getBizModelFieldMap().forEach((k, v) -> {
            if (CalAlgorCheckUtils.checkIsSumField(v)) {
                hzCols.add(v.getNumber());
            }
        });
        allSumCols = hzCols;
    }

    public boolean valid(Map<String, String> colData) {
        // Returns true early when there are no sum fields, no input columns, no overlap between
        // them, or no column data.
        if (CollectionUtils.isEmpty(allSumCols) || CollectionUtils.isEmpty(inputNumCols) || !isExitSumCols() || MapUtils.isEmpty(colData)) {
            return true;
        }
        // Rejects only when the member service returns a non-null result for the column data.
        return getServiceHelper().isDynamicCalcMember(colData) == null;
    }

    public boolean valid2(Map<String, String> colData) {
        if (MapUtils.isEmpty(colData)) {
            return true;
        }
        if (CollectionUtils.isEmpty(CollectionUtils.intersection(inputNumCols, allSumCols))) {
            return true;
        }

        // Columns that are not model fields are ignored; the first field with a relation type and
        // dynamic calc storage whose member is stored as a label or dynamic calc rejects the data.
        for (Map.Entry<String, String> memberVal : colData.entrySet()) {
            String fieldName = memberVal.getKey();
            IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldName);
            if (bizModelDim != null) {
                BizModelFieldBean relationFieldBean = (BizModelFieldBean) bizModelDim;

                if (RelationTypeEnum.NOTHING != relationFieldBean.getRelationType() &&
                        BizModelStorageTypeEnum.DYNAMIC_CALC.getValue().equals(relationFieldBean.getStorageType())) {

                    MemberBean memberBean = relationFieldBean.getMember(memberVal.getValue());

                    if (memberBean != null && (MemberStorageTypeEnum.LABEL.getValue().equals(memberBean.getStorageType()) ||
                            MemberStorageTypeEnum.DYNAMIC_CALC.getValue().equals(memberBean.getStorageType()))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * input字段集合是否存在数据模型配置的合计类字段
     */
    public boolean isExitSumCols() {
        // 计算交集
        Set<String> sumInputCols = new HashSet<>(inputNumCols);
        // retainAll runs on a copy, so inputNumCols itself is left unchanged.
        sumInputCols.retainAll(allSumCols);
        if (CollectionUtils.isNotEmpty(sumInputCols)) {
            return true;
        }
        return false;
    }

    public Set<String> getInputNumCols() {
        return inputNumCols;
    }

    public BizModelMemberServiceHelper getServiceHelper() {
        // The member service is created on first use and reused afterwards.
        if (this.serviceHelper == null) {
            this.serviceHelper = new BizModelMemberServiceHelper(modelId, bizModelId);
        }
        return this.serviceHelper;
    }
}

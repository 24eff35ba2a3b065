/*
 * Base validator for a batch of imported members, bound to a MemberContext that supplies the model
 * cache, dimension and view. batchValid applies to dimensions that carry a data type. It finds
 * imported members whose data type differs from the stored member with the same long number. It
 * then asks OLAP whether any such member has data in an existing cube, and records a row-level
 * error for each one that does.
 */
package kd.epm.epbs.business.model.view.valid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.view.bean.vo.IMemberVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.business.model.view.context.MemberContext;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class MemberValidator {

    /**
     * Set once by the constructor, and it backs every getter below.
     */
    private final MemberContext context;

    protected MemberContext getContext() {
        return this.context;
    }

    public MemberValidator(MemberContext context) {
        this.context = context;
    }

    protected EpbsModelCache getModelCache() {
        return this.context.getModelCache();
    }

    protected DimensionBean getDimension() {
        return this.context.getDimension();
    }

    protected Long getViewId() {
        return this.context.getViewId();
    }

    /**
     * 检测导入的成员是否存在多维数据：
     * 修改数据类型的成员若存在多维数据，不可进行类型转换
     */
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> valid = new ValidResult<>();
        try {
            // Dimensions without a data type skip all checks and return a passing result.
            if (getContext().getDimType().hasDataType()) {
                Map<String, MemberExcelVO> dataTypeChangeNumberMemberMap = new HashMap<>(16000);
                for (IMemberVO member : members.values()) {
                    // The cast assumes Excel VOs. Any other IMemberVO throws, which the catch
                    // below turns into a failing result.
                    MemberExcelVO _member = (MemberExcelVO) member;

                    // Imported members are matched to stored members by long number. New members
                    // have no match and are never flagged.
                    MemberBean dbMember = getContext().getLongNumberMemberMap().get(_member.getLongNumber());
                    // Objects.equals lets a null data type on either side count as a change when
                    // the other side is not null.
                    if (dbMember != null && !Objects.equals(_member.getDataType(), dbMember.getDataType())) {
                        dataTypeChangeNumberMemberMap.put(_member.getNumber(), _member);
                    }
                }
                // With no changed data types, the OLAP queries are skipped.
                if (!dataTypeChangeNumberMemberMap.isEmpty()) {
                    EpbsModelCache modelCache = getContext().getModelCache();
                    long modelId = ((ModelBean) modelCache.getModel()).getId();
                    Long dimensionId = getContext().getDimensionId();
                    Map<Long, BizModelBean> bizModelMap = modelCache.getBizModelMap();
                    for (BizModelBean bizModelBean : bizModelMap.values()) {
                        // Business models that are multi-model, have no cube name, or whose cube
                        // does not exist in OLAP for this model are skipped.
                        if (bizModelBean.isMultiModel()
                                || StringUtils.isEmpty(bizModelBean.getCube())
                                || !OlapServiceHelper.isExistCube(bizModelBean.getCube(), modelId)) {
                            continue;
                        }
                        List<IBizModelDim> bizModelDimCollection = bizModelBean.getBizModelDimCollection(dimensionId);
                        DimensionBean dimensionBean = modelCache.getDimensionById(dimensionId);
                        for (IBizModelDim bizModelDim : bizModelDimCollection) {
                            if (dimensionBean != null) {
                                // One query per business-model dimension sends all changed
                                // numbers. The reply maps each number to whether it has data.
                                Map<String, Boolean> memberMap = OlapServiceHelper.queryData(bizModelBean.getCube(), new ArrayList<String>(dataTypeChangeNumberMemberMap.keySet()), bizModelDim.getNumber(), modelId);
                                for (Map.Entry<String, Boolean> entry : memberMap.entrySet()) {
                                    if (entry.getValue()) {
                                        // A returned key that was not among the changed numbers is
                                        // ignored.
                                        MemberExcelVO memberVO = dataTypeChangeNumberMemberMap.get(entry.getKey());
                                        if (memberVO != null) {
                                            // Errors are keyed by the VO's row index. A member
                                            // with data in several cubes overwrites its own entry
                                            // with the same message.
                                            valid.addValidResult(memberVO.getRowIndex(), String.format(ResManager.loadKDString("%s存在多维数据，不允许修改数据类型。", "MemberExtExcelImportValidator_5", "epm-epbs-business", new Object[]{}), memberVO.getNumber()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            // Any failure replaces the result with one that is not ok and carries the exception
            // message. Row entries gathered so far are lost.
            valid = new ValidResult<>(ex.getMessage());
        }
        return valid;
    }


}

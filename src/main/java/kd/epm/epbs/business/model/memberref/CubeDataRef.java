/*
 * Checks whether members of one dimension still have data in the OLAP cubes of the model's
 * business models, returning one reference per member that has data. A business model is examined
 * only if it uses the dimension, is multi-model, names a cube and that cube exists. For each of
 * its dimension entries, the requested members are grouped by number, groups a delete would not
 * affect may be dropped, and the cube is asked which numbers hold data. forDelete must be set
 * before check is called, and property values always succeed here.
 */
package kd.epm.epbs.business.model.memberref;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * @Description 立方数据
 */
public class CubeDataRef implements IMemberRef {
    /**
     * When true, check skips groups made only of shared members whose number still has other
     * members in the dimension.
     */
    private boolean forDelete = false;

    public void setForDelete(boolean forDelete) {
        this.forDelete = forDelete;
    }

    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        if (isPropValue) {
            return MemberRefResult.success();
        }
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        Collection<BizModelBean> bizModelCollection = modelCache.getBizModelCollection();
        List<RefBean> hasRefList = Lists.newArrayListWithExpectedSize(16);
        for (BizModelBean bizModelBean : bizModelCollection) {
            List<IBizModelDim> bizModelDimCollection = bizModelBean.getBizModelDimCollection(dimensionId);
            if (bizModelDimCollection.isEmpty()) {
                continue;
            }
            // Business models that are not multi-model, or have an empty cube name, are never
            // examined.
            if (!bizModelBean.isMultiModel() || StringUtils.isEmpty(bizModelBean.getCube())) {
                continue;
            }
            if (!OlapServiceHelper.isExistCube(bizModelBean.getCube(), modelId)) {
                continue;
            }
            for (IBizModelDim bizModelDim : bizModelDimCollection) {
                List<Long> viewIds = bizModelDim.getViewIds();
                // A dimension entry with no view ids contributes nothing.
                if (viewIds.isEmpty()) {
                    continue;
                }
                // Grouped by member number because the cube query takes numbers; requested ids
                // sharing a number, such as a member and its shared copy, fall into one list.
                Map<String, List<MemberBean>> memberBeanMap = new HashMap<>(16);
                for (MemberBean memberBean : bizModelDim.getMembers()) {
                    if (memberIds.contains(memberBean.getId())) {
                        memberBeanMap.computeIfAbsent(memberBean.getNumber(), k -> new ArrayList<>(10))
                                .add(memberBean);
                    }
                }
                if (forDelete) {
                    Map<String, List<MemberBean>> memberMap = bizModelDim.getMemberMap();
                    Iterator<Map.Entry<String, List<MemberBean>>> iterator = memberBeanMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, List<MemberBean>> entry = iterator.next();
                        // Example: number A has three members in the dimension and the request
                        // covers two, both shared; 3 > 2, so the group is removed because the
                        // remaining member keeps A in the cube.
                        List<MemberBean> memberBeans = memberMap.get(entry.getKey());
                        //只删共享成员且还有其他同编码成员时不检查数据
                        if (memberBeans != null && memberBeans.size() > entry.getValue().size()
                                && entry.getValue().stream().allMatch(MemberBean::isShare)) {
                            iterator.remove();
                        }
                    }
                }
                if (memberBeanMap.isEmpty()) {
                    continue;
                }
                // The cube returns a flag per number; only numbers flagged true yield references,
                // one per requested id under that number, tagged with the business model's number
                // and name.
                Map<String, Boolean> memberMap = OlapServiceHelper.queryData(bizModelBean.getCube(),
                        new ArrayList(memberBeanMap.keySet()), bizModelDim.getNumber(), modelId);
                for (Map.Entry<String, Boolean> entry : memberMap.entrySet()) {
                    if (entry.getValue()) {
                        List<MemberBean> memberBeans = memberBeanMap.get(entry.getKey());
                        if (memberBeans != null) {
                            for (MemberBean memberBean : memberBeans) {
                                hasRefList.add(new RefBean(memberBean.getId(), bizModelBean.getNumber(),
                                        bizModelBean.getNameString()));
                            }
                        }
                    }
                }
            }
        }
        if (!hasRefList.isEmpty()) {
            return MemberRefResult.fail(hasRefList);
        }
        return MemberRefResult.success();
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.CUBEDATA;
    }
}

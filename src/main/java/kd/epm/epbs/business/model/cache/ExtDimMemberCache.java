/*
 * Loads the member numbers of one dimension from the OLAP cube behind an extended multidimensional
 * business model. init() reads the business model from the model cache, calls the cube function
 * getDifferenceMemberList with the dimension at index 0 and a count cap, and keeps the members
 * only when the cube reports no more than the cap. When the cube reports more, it only sets the
 * too-large flag.
 */
package kd.epm.epbs.business.model.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * @Description 扩展维度成员缓存
 */
public class ExtDimMemberCache {
    private final long modelId;
    private final long bizModelId;
    private final String dimNumber;

    /**
     * Cap on loaded members; it is sent to the cube as the count parameter and also compared with
     * the reported maxIdx.
     */
    private static final int MAX_COUNT = 100000;
    // 成员数据
    private Set<String> memberSet = null;
    // 成员个数是否大于10万
    private boolean tooLarge = false;

    public ExtDimMemberCache(long modelId, long bizModelId, String dimNumber) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dimNumber = dimNumber;
    }

    public void init() {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModel = modelCache.getBizModelById(bizModelId);
        String cube = bizModel.getCube();
        // 仅扩展多维模型且多维库存在时加载
        if(!bizModel.isExtMultiModel() || cube == null || !OlapServiceHelper.isExistCube(bizModel.getCube(), modelId)) {
            return;
        }

        OlapConnection olapConnection = bizModel.getOlapConnection();
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("cubeName", cube);
        Map<String, Integer> dimension2IndexMap = new HashMap<>(16);
        dimension2IndexMap.put(dimNumber, 0);
        propertyBag.set("dimension2Index", JSONUtils.toJson(dimension2IndexMap));
        propertyBag.set("count", String.valueOf(MAX_COUNT));
        FunctionCommandInfo commandInfo = new FunctionCommandInfo("getDifferenceMemberList", propertyBag);
        OlapCommand command = new OlapCommand(olapConnection, commandInfo);
        PropertyBag result = command.executeFunction();
        // Only the first entry of the returned list is read; an empty list leaves both fields at
        // their defaults.
        List<Map<String, Object>> resultList = JSONUtils.parse(result.get("result"), List.class);
        if(CollectionUtils.isNotEmpty(resultList)) {
            Map<String, Object> map = resultList.get(0);
            Integer maxIdx = (Integer)map.get("maxIdx");
            // 取到多维的成员个数
            if(maxIdx == null) {
                return;
            }

            // A maxIdx of 100000 still loads the list, while 100001 sets tooLarge and leaves
            // memberSet null.
            if(maxIdx <= MAX_COUNT) {
                List<String> list = (List<String>)map.get("list");
                if(list != null) {
                    memberSet = new HashSet<>(list);
                }
            } else {
                tooLarge = true;
            }
        }
    }

    /**
     * Null when nothing was loaded and also when tooLarge is set, so callers check isTooLarge to
     * tell the two cases apart.
     */
    public Set<String> getMemberSet() {
        return memberSet;
    }

    public boolean isTooLarge() {
        return tooLarge;
    }
}

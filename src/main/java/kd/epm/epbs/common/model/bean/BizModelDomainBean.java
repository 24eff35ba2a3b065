package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * A business domain (epbs_businessdomain): the dimensions (epbs_dimmodelref) and their views that
 * its business models share. A consolidation domain marks the dimensions it consolidates.
 */
public class BizModelDomainBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private final transient EpbsModelCache modelCache;

    private boolean consolidation;

    private final Map<Long, List<Long>> dimViewMap = new LinkedHashMap<>(16);

    private final Set<Long> consolidationDims = new HashSet<>(4);

    public BizModelDomainBean(EpbsModelCache modelCache, long id, String number) {
        super(id, number);
        this.modelCache = modelCache;
    }

    public boolean isConsolidation() {
        return consolidation;
    }

    public void setConsolidation(boolean consolidation) {
        this.consolidation = consolidation;
    }

    /**
     * Adds a dimension of the domain with its views; a dimension the domain consolidates is marked.
     */
    public void addDimension(long dimensionId, List<Long> viewIds, boolean consolidationDim) {
        dimViewMap.computeIfAbsent(dimensionId, k -> new ArrayList<>(2)).addAll(viewIds);
        if (consolidationDim) {
            consolidationDims.add(dimensionId);
        }
    }

    /**
     * The domain's views of each of its dimensions, by dimension id.
     */
    public Map<Long, List<Long>> getDimViewMap() {
        return dimViewMap;
    }

    public List<Long> getDimViewIds(Long dimensionId) {
        return dimViewMap.getOrDefault(dimensionId, Collections.emptyList());
    }

    public Set<Long> getDimensions() {
        return dimViewMap.keySet();
    }

    public boolean isConsolidationDim(long dimensionId) {
        return consolidationDims.contains(dimensionId);
    }

    /**
     * The domain's dimensions of this kind.
     */
    public List<DimensionBean> getDimensionBeans(DimTypeEnum dimTypeEnum) {
        List<DimensionBean> dimensions = new ArrayList<>(2);
        for (Long dimensionId : dimViewMap.keySet()) {
            DimensionBean dimension = modelCache.getDimensionById(dimensionId);
            if (dimension != null && dimension.getDimType() != null && dimension.getDimType().getDimTypeEnum() == dimTypeEnum) {
                dimensions.add(dimension);
            }
        }
        return dimensions;
    }
}

package kd.epm.epbs.common.cache.permset;

import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.cache.model.epdm.EpdmDataModelCateBean;

/**
 * Which data model catalogs have auth sets of their own (EPDM keeps its auth sets by catalog).
 */
public class EpdmAuthSetBeanCache {

    private final Set<Long> cateIds;

    private final Map<Long, EpdmDataModelCateBean> cateMap;

    public EpdmAuthSetBeanCache(Set<Long> cateIds, Map<Long, EpdmDataModelCateBean> cateMap) {
        this.cateIds = cateIds;
        this.cateMap = cateMap;
    }

    /**
     * Whether the catalog or one of the catalogs above it has an auth set.
     */
    public boolean checkCateId(Long cateId) {
        EpdmDataModelCateBean bean = cateMap.get(cateId);
        if (bean == null) {
            return cateIds.contains(cateId);
        }
        boolean[] found = new boolean[1];
        bean.iterateUpContainSelf(e -> {
            found[0] = cateIds.contains(e.getId());
            return !found[0];
        });
        return found[0];
    }
}
